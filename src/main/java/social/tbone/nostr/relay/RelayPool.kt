/*
 * Relay URL rules and NIP-01 publishing: one event sent to many relays over WebSocket, each
 * relay's OK awaited with a time limit.
 */
package social.tbone.nostr.relay

import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import social.tbone.nostr.Event

object RelayPool {
    /** What one relay answered: accepted, rejected with the relay's reason, or unreachable. */
    sealed class Outcome {
        object Accepted : Outcome()
        data class Rejected(val reason: String) : Outcome()
        data class Failed(val reason: String) : Outcome()
    }

    fun normalize(url: String): String {
        val trimmed = url.trim()
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return trimmed.removeSuffix("/")
        val scheme = uri.scheme?.lowercase() ?: return trimmed.removeSuffix("/")
        val host = uri.host?.lowercase() ?: return trimmed.removeSuffix("/")
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        val path = uri.rawPath.orEmpty().removeSuffix("/")
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        return "$scheme://$host$port$path$query"
    }

    fun isValidRelayUrl(url: String): Boolean {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        // Only ws and wss URLs with a non-blank host pass.
        return uri.scheme?.lowercase() in setOf("ws", "wss") && !uri.host.isNullOrBlank()
    }

    /**
     * Duplicates are removed by exact string match, not by normalize. Each relay runs on the IO
     * dispatcher at the same time as the others, and all of them are awaited. The call therefore
     * takes about as long as the slowest relay, at most about timeoutMs, and the map has one
     * Outcome per distinct relay.
     */
    suspend fun publish(client: OkHttpClient, event: Event, relays: List<String>, timeoutMs: Long = 10_000): Map<String, Outcome> =
        coroutineScope {
            relays.distinct().map { relay ->
                async(Dispatchers.IO) { relay to publishOne(client, event, relay, timeoutMs) }
            }.awaitAll().toMap()
        }

    private fun publishOne(client: OkHttpClient, event: Event, relay: String, timeoutMs: Long): Outcome {
        val result = CompletableFuture<Outcome>()
        val httpUrl = relay.replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http")
        // Request.Builder throws on a URL it cannot parse, which becomes a Failed outcome without
        // opening a socket.
        val request = runCatching { Request.Builder().url(httpUrl).build() }
            .getOrElse { return Outcome.Failed("Invalid relay URL") }
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Sends the NIP-01 ["EVENT", event] message as soon as the socket opens.
                webSocket.send("[\"EVENT\",${event.toJson()}]")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not a JSON array are ignored, and the wait goes on.
                val msg = runCatching { Json.parseToJsonElement(text) as JsonArray }.getOrNull() ?: return
                val type = (msg.getOrNull(0) as? JsonPrimitive)?.contentOrNull
                // Only an OK whose second element is this event's id settles the result. NOTICE
                // and other messages are ignored.
                if (type == "OK" && (msg.getOrNull(1) as? JsonPrimitive)?.contentOrNull == event.id) {
                    val ok = (msg.getOrNull(2) as? JsonPrimitive)?.booleanOrNull == true
                    val reason = (msg.getOrNull(3) as? JsonPrimitive)?.contentOrNull.orEmpty()
                    // CompletableFuture keeps only the first completion, so a close or failure
                    // that arrives after the OK cannot replace Accepted. A missing or blank reason
                    // becomes "rejected".
                    result.complete(if (ok) Outcome.Accepted else Outcome.Rejected(reason.ifBlank { "rejected" }))
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                result.complete(Outcome.Failed(t.message ?: t.javaClass.simpleName))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                result.complete(Outcome.Failed("Closed before OK ($code $reason)"))
            }
        })
        // Blocks the IO thread for up to timeoutMs. The finally block sends a normal close (1000)
        // whether the result was an OK, a failure or a timeout.
        return try {
            result.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: java.util.concurrent.TimeoutException) {
            Outcome.Failed("No OK within ${timeoutMs}ms")
        } finally {
            socket.close(1000, null)
        }
    }
}
