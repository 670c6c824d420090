/*
 * Starts node scripts from stubs/ as child processes on free ports, each once on first use and
 * shared by every test in the JVM. Each process is destroyed by a shutdown hook when the JVM
 * exits. LocalServer wraps a TPostAlpineServer over a temporary folder and posts JSON bodies to
 * api/<route>, with call and error asserting 200 and 400. useStandIns must run before anything
 * that publishes or uploads. req opens a WebSocket to the relay and collects EVENT messages until
 * any other message arrives.
 */
package social.tbone

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import social.tbone.alpine.TPostAlpineServer
import social.tbone.platform.desktop.DesktopStoragePaths

/** The stand-ins under stubs/ (started once per test run on free ports) and a local server per test. */
object StandIns {
    /**
     * Binds an ephemeral port and releases it at once; nothing listens there afterwards, which the
     * tests also use as an unreachable address.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun start(script: String): Int {
        val port = freePort()
        val process = ProcessBuilder("node", "stubs/$script", "$port").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the script prints its first line; the line is null if the process ends
        // first, which fails the check below.
        val line = process.inputStream.bufferedReader().readLine()
        check(line != null && "listening" in line) { "$script did not start: $line" }
        // The rest of the output is drained on a daemon thread so the child cannot stall on a full
        // pipe and the thread does not keep the JVM alive.
        Thread { process.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
        return port
    }

    /**
     * Lazy, so each script starts only when a test first reads its port, and only once.
     */
    val relay by lazy { start("relay.mjs") }
    val blossom by lazy { start("blossom.mjs") }
    /**
     * A second instance of the same script on its own port.
     */
    val blossom2 by lazy { start("blossom.mjs") }
    /**
     * Besides starting, this points four tpost.* base-URL system properties at the script when it
     * is first accessed.
     */
    val social by lazy {
        start("social.mjs").also { port ->
            listOf("tpost.facebook.baseUrl", "tpost.bluesky.apiUrl", "tpost.mastodon.baseUrl", "tpost.telegram.baseUrl")
                .forEach { System.setProperty(it, "http://127.0.0.1:$port") }
        }
    }
    /**
     * These are getters, so reading a URL starts its process if needed.
     */
    val relayUrl get() = "ws://127.0.0.1:$relay"
    val blossomUrl get() = "http://127.0.0.1:$blossom"

    val http: HttpClient = HttpClient.newHttpClient()

    fun get(url: String): HttpResponse<ByteArray> =
        http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofByteArray())

    /** Events the relay stand-in holds for [filter] (a NIP-01 filter as JSON). */
    fun req(filter: String): List<JsonObject> {
        // Filled on an OkHttp thread and read only after the latch is released or its wait times
        // out.
        val events = mutableListOf<JsonObject>()
        val done = CountDownLatch(1)
        OkHttpClient().newWebSocket(
            Request.Builder().url(relayUrl).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""["REQ","t",$filter]""") }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val message = Json.parseToJsonElement(text).jsonArray
                    // Any non-EVENT message, such as EOSE, ends collection and closes the socket.
                    if (message[0].jsonPrimitive.content == "EVENT") events += message[2].jsonObject
                    else { webSocket.close(1000, null); done.countDown() }
                }
                // A failure also releases the latch, so the caller gets whatever was collected.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { done.countDown() }
            },
        )
        // The await result is ignored, so after 10 s a partial or empty list is returned.
        done.await(10, TimeUnit.SECONDS)
        return events
    }
}

/** A TPostAlpineServer on a free port over a fresh data folder, called over HTTP as the page does. */
class LocalServer(val dir: File = Files.createTempDirectory("tpost").toFile()) : AutoCloseable {
    /**
     * Port 0 lets the server pick a port; getAccessUrl is used with "api/" appended directly, so
     * it ends in a slash.
     */
    val server = TPostAlpineServer(port = 0, paths = DesktopStoragePaths("$dir/data/tpost", "$dir/cache/tpost"))
        .also { it.start(wait = true) }

    /**
     * Returns the status together with the parsed body; a body that is not JSON throws here.
     */
    fun send(route: String, body: String = "{}"): Pair<Int, JsonElement> {
        val request = HttpRequest.newBuilder(URI("${server.getAccessUrl()}api/$route"))
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val response = StandIns.http.send(request, HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to Json.parseToJsonElement(response.body())
    }

    fun call(route: String, body: String = "{}"): JsonElement =
        send(route, body).also { assertEquals(200, it.first, "$route: ${it.second}") }.second

    fun error(route: String, body: String = "{}"): String =
        send(route, body).also { assertEquals(400, it.first, "$route: ${it.second}") }.second.jsonObject["error"]!!.jsonPrimitive.content

    /** Points a fresh server at the stand-ins: account [key] (a generated one when null), the relay stand-in alone, the Blossom stand-in. */
    fun useStandIns(key: String? = null) = apply {
        if (key == null) call("accounts/generate") else call("accounts/import", """{"key":"$key"}""")
        // Removing every default relay leaves the relay from StandIns as the only one.
        Tunables.NEW_INSTALL_RELAYS.forEach { call("relays/remove", """{"url":"$it"}""") }
        call("relays/add", """{"url":"${StandIns.relayUrl}"}""")
        call("blossom/servers/add", """{"url":"${StandIns.blossomUrl}"}""")
    }

    fun snapshot(): JsonObject = call("snapshot").jsonObject

    override fun close() = server.close()
}

/**
 * Returns a primitive's content without quotes, so booleans and numbers come back as text such as
 * "true" or "1"; a missing key throws.
 */
fun JsonElement.str(key: String): String = jsonObject[key]!!.jsonPrimitive.content
