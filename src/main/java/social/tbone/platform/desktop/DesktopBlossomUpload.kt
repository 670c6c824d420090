/*
 * Uploads a local file to the preferred or default Blossom server and records the blob at the front
 * of the engine's media library.
 */
package social.tbone.platform.desktop

import java.io.File
import java.security.MessageDigest
import social.tbone.media.BlossomLinkParser
import social.tbone.media.blossom.BlossomAuth
import social.tbone.media.blossom.BlossomClient
import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.nostr.toHex

/**
 * Steps run in this order: resolve the server, hash the file, sign the auth event, upload, then
 * record the blob. A failure at any step throws and leaves the library unchanged.
 */
fun uploadFileToBlossom(engine: DesktopTPostEngine, file: File, preferredServer: String?): DesktopBlossomBlob {
    require(file.isFile) { "File not found: ${file.path}" }
    val state = engine.store.read()
    // A non-blank preferred server wins, then the stored default. With neither, the upload is
    // refused.
    val rawServer = preferredServer?.takeIf { it.isNotBlank() }
        ?: state.defaultBlossomServer.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("No Blossom server configured. Add a Blossom server first.")
    val server = BlossomServerUrl.normalize(rawServer)
        ?: throw IllegalArgumentException("Invalid Blossom server URL: $rawServer")
    // The file is hashed in 64 KiB chunks, so it is never held in memory whole. The hash goes into
    // the auth event's x tag and the blob record.
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    val sha256 = digest.digest().toHex()
    val mime = BlossomLinkParser.guessMime(file.name)
    // The signed event names this hash and size, so the file must stay unchanged between hashing
    // and upload.
    val auth = BlossomAuth.header(
        signer = engine.ensureActiveSigner(),
        action = "upload",
        content = "Upload ${file.name}",
        sha256 = sha256,
        sizeBytes = file.length(),
        servers = listOf(server),
    )
    // The HTTP client follows the Tor settings stored in state.
    val http = engine.relayPublisher.buildClient(
        state.security.torRequired,
        state.security.customTorHost,
        state.security.customTorPort,
    )
    val descriptor = BlossomClient(http).upload(file, server, auth, mime)
    val blob = DesktopBlossomBlob(
        sha256 = sha256,
        url = descriptor.url ?: BlossomServerUrl.blob(server, sha256),
        server = server,
        filename = file.name,
        mime = descriptor.type?.takeIf { it.isNotBlank() } ?: mime,
        sizeBytes = descriptor.size ?: file.length(),
        state = "UPLOADED",
    )
    engine.store.update { current ->
        current.copy(mediaBlobs = listOf(blob) + current.mediaBlobs.filterNot { it.sha256 == sha256 && it.url == blob.url })
    }
    return blob
}
