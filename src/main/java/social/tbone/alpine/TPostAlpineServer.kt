/*
 * The local web server: serves the browser page at "/" and the engine's operations as JSON routes
 * under "/api/" (POST with a JSON body; uploads send the file as the body). An engine error answers
 * 400 with its message.
 */
package social.tbone.alpine

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import social.tbone.bridge.BridgePlatform
import social.tbone.lists.RelayFileFormat
import social.tbone.media.LinkedMediaDownloadRequest
import social.tbone.platform.desktop.DesktopStoragePaths
import social.tbone.platform.desktop.DesktopTPostEngine

/**
 * Runs a JDK HttpServer that serves one bundled HTML page and exposes a DesktopTPostEngine through
 * a table of named JSON routes. A request to /api/<name> is looked up in routes, its body is
 * parsed into a JsonObject (or left empty for uploads and blank bodies), and the handler runs
 * under runBlocking on a pool thread. The handler's result is encoded with the shared Json
 * instance and sent as 200, while any exception becomes a 400 carrying its message. start must run
 * before requests are served and also starts the engine's background loops. close stops the
 * server, its pool and the engine, and every route shares the one engine built with the server.
 */
class TPostAlpineServer(
    private val host: String = "127.0.0.1",
    private val port: Int = 8742,
    paths: DesktopStoragePaths = DesktopStoragePaths(),
    val version: String = "",
) : AutoCloseable {
    /**
     * Typed request bodies decoded through input(). Fields with defaults may be left out of the
     * JSON, and unknown keys are ignored.
     */
    @Serializable data class LinkedDownloadProbeInput(val url: String)
    @Serializable data class DeleteBlobInput(val sha256: String, val removeFromServer: Boolean = false)
    @Serializable data class MirrorInput(val sha256: String, val targetServer: String)
    @Serializable data class IdInput(val id: String)
    /**
     * Defaults to blank so that an empty body still decodes. What a blank value means is up to the
     * function it is passed to.
     */
    @Serializable data class PubkeyInput(val pubkeyHex: String = "")
    @Serializable data class ServerInput(val server: String = "")

    /**
     * Built from the same storage paths as the server. upload writes its temporary files under
     * this engine's cacheDir.
     */
    val engine = DesktopTPostEngine(storagePaths = paths)
    /**
     * ignoreUnknownKeys lets clients send extra fields. encodeDefaults makes responses include
     * fields that are still at their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Stays null until start runs. boundPort and close both read it.
     */
    private var server: HttpServer? = null

    /**
     * After start this is the port actually bound, which differs from port when port is 0 and the
     * system picks one. Before start it repeats the configured port.
     */
    val boundPort: Int get() = server?.address?.port ?: port

    fun getAccessUrl(): String = "http://$host:$boundPort/"

    private inline fun <reified T> out(value: T): JsonElement = json.encodeToJsonElement(value)
    private inline fun <reified T> JsonObject.input(): T = json.decodeFromJsonElement(this)
    /**
     * Returns null when the key is absent or is not a primitive. A JSON number or boolean comes
     * back as its text, and a JSON null gives null.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    /**
     * The IllegalArgumentException reaches handle, which answers 400 with "Missing field: <key>".
     */
    private fun JsonObject.need(key: String): String = str(key) ?: throw IllegalArgumentException("Missing field: $key")
    /**
     * booleanOrNull and intOrNull give null for values that do not parse, so callers fall back to
     * their defaults.
     */
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    /**
     * Collects each array element's text. An element that is not a primitive throws, and handle
     * turns that into a 400.
     */
    private fun JsonObject.strings(key: String): List<String> =
        (this[key] as? kotlinx.serialization.json.JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()

    /**
     * Keys are the path after /api/. Each handler gets the parsed body and the exchange; only
     * upload uses the exchange. Inside the lambdas `this` is the server. notes/compose schedules
     * one hour ahead when scheduledForSec is missing, so at now 1000 it uses 4600.
     */
    private val routes: Map<String, suspend (JsonObject, HttpExchange) -> JsonElement> = mapOf(
        "snapshot" to { _, _ -> out(engine.snapshot()) },
        "accounts/generate" to { b, _ -> out(engine.generateAccount(b.str("label").orEmpty())) },
        "accounts/import" to { b, _ -> out(engine.importPrivateKey(b.need("key"), b.str("label").orEmpty())) },
        "accounts/export" to { b, _ -> out(mapOf("nsec" to engine.exportNsec(b.need("pubkeyHex")))) },
        "accounts/active" to { b, _ -> out(engine.setActiveAccount(b.need("pubkeyHex"))) },
        "accounts/remove" to { b, _ -> out(engine.removeAccount(b.need("pubkeyHex"))) },
        "selfcheck" to { b, _ -> out(mapOf("eventId" to schnorrSelfCheck(this, b.input<PubkeyInput>()).getOrThrow())) },
        "blossom/servers/add" to { b, _ -> out(engine.addBlossomServer(b.need("url"))) },
        "blossom/servers/remove" to { b, _ -> out(engine.removeBlossomServer(b.need("url"))) },
        "blossom/servers/default" to { b, _ -> out(engine.setDefaultBlossomServer(b.need("url"))) },
        "blossom/servers/publish" to { _, _ -> out(publishBlossomServerList(this)) },
        "blossom/upload" to { _, ex -> upload(ex) },
        "blossom/link" to { b, _ ->
            out(engine.addBlossomLink(b.need("url"), b.str("name")) ?: throw IllegalArgumentException("Not a Blossom link: ${b.str("url")}"))
        },
        "blossom/sync" to { b, _ -> out(mapOf("added" to syncBlossomList(this, b.input<ServerInput>()))) },
        "blossom/delete" to { b, _ -> out(mapOf("deleted" to deleteBlob(this, b.input<DeleteBlobInput>()))) },
        "blossom/mirror" to { b, _ -> out(mirrorBlob(this, b.input<MirrorInput>())) },
        "media/tools" to { _, _ -> out(engine.detectDownloaderTools()) },
        "media/probe" to { b, _ -> out(fetchLinkedMediaInfo(b.input<LinkedDownloadProbeInput>())) },
        "media/download" to { b, _ -> out(downloadMediaBlob(this, b.input<LinkedMediaDownloadRequest>())) },
        "bridges/add" to { b, _ ->
            out(
                engine.addBridge(
                    b.need("url"),
                    b.str("platform")?.takeIf { it.isNotBlank() }?.let(BridgePlatform::fromId),
                    b.bool("includeSourceLink") ?: false,
                    b.int("pollIntervalMinutes") ?: 60,
                ),
            )
        },
        "bridges/toggle" to { b, _ -> out(engine.toggleBridge(b.need("id"), b.bool("enabled") ?: true)) },
        "bridges/remove" to { b, _ -> out(engine.removeBridge(b.need("id"))) },
        "bridges/sync" to { b, _ -> out(syncBridge(this, b.input<IdInput>())) },
        "bridges/export" to { b, _ ->
            val bytes = engine.exportBridgeBackup(b.need("id"), b.need("passphrase"))
            // The file name repeats the bridge id. The backup bytes travel base64-encoded so that
            // they fit in a JSON string.
            out(mapOf("fileName" to "tpost-bridge-${b.need("id")}.json", "base64" to Base64.getEncoder().encodeToString(bytes)))
        },
        "bridges/import" to { b, _ ->
            out(engine.importBridgeBackup(Base64.getDecoder().decode(b.need("base64")), b.need("passphrase")))
        },
        "notes/compose" to { b, _ ->
            out(
                engine.composeScheduledNote(
                    content = b.str("content").orEmpty(),
                    mediaUrls = b.strings("mediaUrls"),
                    contentWarning = b.str("contentWarning").orEmpty(),
                    extraHashtags = b.strings("extraHashtags"),
                    pollEnabled = b.bool("pollEnabled") ?: false,
                    pollOptions = b.strings("pollOptions"),
                    pollMultiple = b.bool("pollMultiple") ?: false,
                    scheduledForSec = (b["scheduledForSec"] as? JsonPrimitive)?.longOrNull
                        ?: (System.currentTimeMillis() / 1000L + 3600L),
                    isDms = b.bool("isDms") ?: false,
                ),
            )
        },
        "notes/cancel" to { b, _ -> out(engine.cancelScheduledNote(b.need("id"))) },
        "notes/delete" to { b, _ -> out(engine.deleteScheduledNote(b.need("id"))) },
        "notes/publish" to { b, _ -> out(publishScheduledNote(this, b.input<IdInput>())) },
        "due/run" to { _, _ -> out(engine.processDueWork()) },
        "dms/arm" to { b, _ ->
            val current = engine.snapshot().deadManSwitch
            // enabled defaults to true. Interval and hidden settings that are left out keep the
            // values from a fresh snapshot of the current switch.
            out(engine.armDeadManSwitch(b.bool("enabled") ?: true, b.int("intervalHours") ?: current.intervalHours, b.bool("hidden") ?: current.hidden))
        },
        "dms/checkin" to { _, _ -> out(engine.checkInDeadManSwitch()) },
        "relays/add" to { b, _ -> out(engine.addRelay(b.need("url"))) },
        "relays/remove" to { b, _ -> out(engine.removeRelay(b.need("url"))) },
        "relays/reset" to { _, _ -> out(engine.resetRelays()) },
        "relays/export" to { _, _ ->
            val owner = engine.activePubkeyOrNull().orEmpty()
            // The suggested file name is built from the active pubkey, or blank when none is
            // active, and today's local date.
            out(
                mapOf(
                    "fileName" to RelayFileFormat.suggestedFileName(owner, LocalDate.now().toString()),
                    "text" to RelayFileFormat.export(owner, engine.snapshot().relays),
                ),
            )
        },
        "relays/import" to { b, _ ->
            val parsed = RelayFileFormat.parse(b.need("text"))
            // A parse error stops the import before any relay is added.
            parsed.error?.let { throw IllegalArgumentException(it) }
            // Relays are added one at a time. If addRelay throws partway through, the relays
            // already added stay and the client receives a 400.
            parsed.relays.forEach { engine.addRelay(it) }
            out(mapOf("imported" to parsed.relays.size, "skipped" to parsed.skipped))
        },
        "tor/config" to { b, _ ->
            out(engine.setTorConfig(b.bool("torRequired") ?: false, b.str("host") ?: "127.0.0.1", b.int("port") ?: 9050))
        },
        "tor/detect" to { _, _ ->
            out(engine.detectTor()?.let { mapOf("protocol" to it.protocol.name, "host" to it.host, "port" to it.port.toString()) })
        },
        "pin/set" to { b, _ -> out(engine.setPin(b.need("pin"))) },
        "pin/verify" to { b, _ -> out(mapOf("ok" to engine.verifyPin(b.need("pin")))) },
        "pin/clear" to { _, _ -> out(engine.clearPin()) },
        "decoys/upsert" to { b, _ -> out(engine.upsertDecoyNote(b.str("id"), b.str("title").orEmpty(), b.str("body").orEmpty())) },
        "decoys/delete" to { b, _ -> out(engine.deleteDecoyNote(b.need("id"))) },
        "wipe" to { _, _ ->
            engine.duressWipeAll()
            out(mapOf("wiped" to true))
        },
    )

    /** The file is the request body; ?name= gives its file name and ?server= the target server. */
    private suspend fun upload(exchange: HttpExchange): JsonElement {
        // Splits the raw query on & and keeps only pairs that contain =. Only the value is
        // URL-decoded, and a repeated key keeps its last value. For example,
        // ?name=a%20b.png&server=x gives name "a b.png".
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        // File(...).name keeps only the last path component, so ../x.png is written as x.png
        // inside the upload directory. A blank or missing name becomes upload.bin.
        val name = File(query["name"]?.takeIf { it.isNotBlank() } ?: "upload.bin").name
        // Each upload gets a directory named by System.nanoTime(), so the temporary file can keep
        // the client's file name.
        val dir = File(engine.storagePaths.cacheDir, "uploads/${System.nanoTime()}").also { it.mkdirs() }
        val tmp = File(dir, name)
        try {
            // Streams the body to disk instead of holding it in memory. handle leaves the body
            // unread for this route, so the stream is still whole here.
            exchange.requestBody.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            // The server query parameter defaults to blank when it is absent.
            return out(uploadTmpBlob(this, tmp, query["server"].orEmpty()))
        } finally {
            // Removes the temporary copy whether the upload succeeded or threw.
            dir.deleteRecursively()
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        // The exact body length must be sent in the headers before the body is written. Closing
        // the response stream finishes the response.
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/" || path == "/index.html") {
            val page = javaClass.getResourceAsStream("/tpost-alpine.html")!!.use { it.readBytes() }
            respond(exchange, 200, "text/html; charset=utf-8", page)
            return
        }
        // Strips /api/ when it is present. The startsWith check still rejects paths that lack the
        // prefix.
        val route = routes[path.removePrefix("/api/")]
        if (!path.startsWith("/api/") || route == null) {
            // Unknown route names and paths outside /api/ both receive a 404 with a JSON error.
            respond(exchange, 404, "application/json", """{"error":"Not found: $path"}""".toByteArray())
            return
        }
        val (status, result) = try {
            // For upload the body stream stays unread so upload() can stream it. Other routes read
            // the whole body as UTF-8 and treat an empty one as {}. A body that is not a JSON
            // object throws, which becomes a 400.
            val body = if (path == "/api/blossom/upload") JsonObject(emptyMap()) else {
                val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }.trim()
                if (text.isEmpty()) JsonObject(emptyMap()) else json.parseToJsonElement(text) as JsonObject
            }
            // runBlocking runs the suspend handler on this pool thread, so a slow route holds one
            // of the four threads until it returns.
            200 to runBlocking { route(body, exchange) }
        } catch (e: Exception) {
            // Every exception, including bad JSON and missing fields, becomes {"error": message}.
            // When the message is null, the exception's class name is used instead.
            400 to out(mapOf("error" to (e.message ?: e.javaClass.simpleName)))
        }
        // A null result, as from tor/detect when nothing is found, is sent as the literal null.
        respond(exchange, status, "application/json", (if (result is JsonNull) "null" else result.toString()).toByteArray())
    }

    fun start(wait: Boolean = false) {
        // A backlog of 0 leaves the queue length to the system default. Creating the server throws
        // here if the address cannot be bound.
        val http = HttpServer.create(InetSocketAddress(host, port), 0)
        // Closing the exchange in finally ends it even when handle throws.
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        // Four threads cap how many requests are handled at once.
        http.executor = Executors.newFixedThreadPool(4)
        http.start()
        server = http
        // The engine's background loops start only after the server is listening.
        engine.startBackgroundLoops()
    }

    override fun close() {
        // stop(0) does not wait for exchanges that are still running. After that the pool is shut
        // down with interrupts, and the engine is closed last.
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        engine.close()
    }
}
