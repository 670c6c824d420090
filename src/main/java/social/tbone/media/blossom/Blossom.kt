/*
 * Blossom media servers (BUD-01/02/04): server URL rules, the kind-24242 authorization header and
 * an HTTP client for upload and delete.
 */
package social.tbone.media.blossom

import java.io.File
import java.net.URI
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import social.tbone.nostr.UnsignedEvent
import social.tbone.platform.desktop.DesktopLocalKeySigner

/** A blob descriptor as Blossom servers answer it. */
@Serializable
data class BlossomBlobDescriptor(
    val url: String? = null,
    val sha256: String? = null,
    val size: Long? = null,
    val type: String? = null,
    val uploaded: Long? = null,
)

object BlossomServerUrl {
    fun normalize(raw: String): String? {
        // Only one trailing slash is removed here, and the path's own trailing slash is stripped
        // again on the result.
        val trimmed = raw.trim().removeSuffix("/")
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https" || uri.host.isNullOrBlank()) return null
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        return "$scheme://${uri.host.lowercase()}$port${uri.rawPath.orEmpty().removeSuffix("/")}"
    }

    /**
     * Builds the blob path from the bare hash with no extension. A trailing slash on server is
     * dropped first so the result has exactly one slash.
     */
    fun blob(server: String, sha256: String): String = "${server.removeSuffix("/")}/$sha256"
}

object BlossomAuth {
    private const val KIND_BLOSSOM_AUTH = 24242
    /**
     * The expiration tag is set this many seconds after the event's created_at.
     */
    private const val VALIDITY_SEC = 300L

    private fun tag(vararg values: String): JsonElement = JsonArray(values.map { JsonPrimitive(it) })

    /**
     * Builds a kind-24242 event with tags in this order: t (action), expiration, then x, size and
     * server tags only when given. It signs the event, then returns "Nostr " plus the Base64 of
     * its JSON, ready for the Authorization header. A signing failure is rethrown by getOrThrow.
     */
    fun header(
        signer: DesktopLocalKeySigner,
        action: String,
        content: String,
        sha256: String? = null,
        sizeBytes: Long? = null,
        servers: List<String> = emptyList(),
    ): String {
        val now = System.currentTimeMillis() / 1000L
        val tags = buildList {
            add(tag("t", action))
            add(tag("expiration", (now + VALIDITY_SEC).toString()))
            sha256?.let { add(tag("x", it)) }
            sizeBytes?.let { add(tag("size", it.toString())) }
            // Each server tag holds only the host name. If URI parses the string but finds no
            // host, the raw string is used. If URI cannot parse it, the exception propagates out
            // of header.
            servers.forEach { server -> add(tag("server", URI(server).host ?: server)) }
        }
        val event = signer.signEvent(UnsignedEvent(signer.pubkey, now, KIND_BLOSSOM_AUTH, tags, content)).getOrThrow()
        return "Nostr " + Base64.getEncoder().encodeToString(event.toJson().toByteArray(Charsets.UTF_8))
    }
}

class BlossomClient(private val client: OkHttpClient) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sends a PUT to serverUrl + "/upload", so serverUrl must not end in a slash, which
     * BlossomServerUrl.normalize ensures. The body is read before the status check so a failure
     * message can include it. The server's X-Reason header is preferred as the message when
     * present. A success body that is not a descriptor makes decodeFromString throw.
     */
    fun upload(file: File, serverUrl: String, authorizationHeaderValue: String, mime: String): BlossomBlobDescriptor {
        val request = Request.Builder().url("$serverUrl/upload")
            .header("Authorization", authorizationHeaderValue)
            .put(file.asRequestBody(mime.toMediaType())).build()
        client.newCall(request).execute().use { response ->
            val body = response.body.string()
            check(response.isSuccessful) {
                "Blossom upload failed: HTTP ${response.code} ${response.header("X-Reason") ?: body}".trim()
            }
            return json.decodeFromString(BlossomBlobDescriptor.serializer(), body)
        }
    }

    /**
     * The target path is the hash plus ".extension" unless the extension is blank. Only the HTTP
     * status decides the result. Network errors from execute propagate instead of returning false.
     */
    fun delete(sha256: String, serverUrl: String, authorizationHeaderValue: String, extension: String): Boolean {
        val path = if (extension.isBlank()) sha256 else "$sha256.$extension"
        val request = Request.Builder().url("$serverUrl/$path")
            .header("Authorization", authorizationHeaderValue).delete().build()
        return client.newCall(request).execute().use { it.isSuccessful }
    }
}
