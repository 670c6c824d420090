/*
 * Reads a Blossom blob link: the 64-hex sha256 in its path (optionally with an extension), the
 * server it lives on, a MIME type guessed from the extension and a file name.
 */
package social.tbone.media

import java.net.URI

object BlossomLinkParser {
    data class BlossomLink(
        val sha256: String,
        val url: String,
        val server: String,
        val guessedMime: String,
        val suggestedName: String,
    )

    /**
     * Matches one whole path segment: exactly 64 hex digits, then optionally a dot and a 1 to 10
     * character alphanumeric extension. Group 1 is the hash and group 2 is the extension, or ""
     * when there is none. A segment of 64 hex digits followed by ".mp4" matches, but one ending in
     * ".tar.gz" does not, because only one dot is allowed.
     */
    private val HASH_SEGMENT = Regex("^([0-9a-fA-F]{64})(?:\\.([A-Za-z0-9]{1,10}))?$")

    private val MIME_BY_EXTENSION = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "svg" to "image/svg+xml", "mp4" to "video/mp4", "webm" to "video/webm",
        "mov" to "video/quicktime", "mkv" to "video/x-matroska", "mp3" to "audio/mpeg", "m4a" to "audio/mp4",
        "ogg" to "audio/ogg", "opus" to "audio/opus", "wav" to "audio/wav", "flac" to "audio/flac",
        "pdf" to "application/pdf", "txt" to "text/plain", "json" to "application/json",
    )

    /**
     * Only the text after the last dot counts, and it is lowercased, so "Clip.MP4" gives
     * video/mp4. A name with no dot has an empty extension. That name, or any unknown extension,
     * falls back to application/octet-stream.
     */
    fun guessMime(fileName: String): String =
        MIME_BY_EXTENSION[fileName.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    fun parse(rawUrl: String, customName: String? = null): BlossomLink? {
        // A string that java.net.URI rejects gives null instead of throwing.
        val uri = runCatching { URI(rawUrl.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https" || uri.host.isNullOrBlank()) return null
        // Segments are checked from the last one backwards, so the rightmost hash-shaped segment
        // wins. Empty segments from doubled or trailing slashes are skipped. With no match, the
        // result is null.
        val match = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }.reversed()
            .firstNotNullOfOrNull { HASH_SEGMENT.matchEntire(it) } ?: return null
        // Hash and extension are lowercased so the file name, MIME lookup and sha256 come out the
        // same whatever case the link used.
        val sha256 = match.groupValues[1].lowercase()
        val extension = match.groupValues[2].lowercase()
        val fileName = if (extension.isEmpty()) sha256 else "$sha256.$extension"
        // uri.port is -1 when the link names no port, so only an explicit port appears in server.
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        return BlossomLink(
            sha256 = sha256,
            url = rawUrl.trim(),
            server = "$scheme://${uri.host.lowercase()}$port",
            guessedMime = guessMime(fileName),
            suggestedName = customName?.trim()?.takeIf { it.isNotEmpty() } ?: fileName,
        )
    }
}
