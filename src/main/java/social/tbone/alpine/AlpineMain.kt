/*
 * Parses the command line and either runs one command and exits, or starts the local web server.
 * Options are read left to right: "--host", "--port", "--web" and "--daemon" only set values,
 * while the first command option reached prints one result line and returns, so any later
 * arguments are never read. Only when every argument is a setting does control reach the server
 * startup at the end. Invalid URLs exit with status 2 and unknown options with status 1.
 */
package social.tbone.alpine

import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking

import social.tbone.bridge.SocialBridgeUrlNormalizer
import social.tbone.media.BlossomLinkParser
import social.tbone.platform.desktop.DesktopStoragePaths
import social.tbone.platform.desktop.DesktopTPostEngine
import social.tbone.platform.desktop.DesktopTorProxyProvider

fun main(args: Array<String>) {
    // Falls back to the fixed version string when the package is unavailable or its manifest has
    // no implementation version.
    val version = TPostAlpineServer::class.java.`package`?.implementationVersion ?: "0.8.0"
    var host = "127.0.0.1"
    var port = 8742
    var daemon = false
    // A manual index is used because value-taking options advance it with ++i, and the i++ at the
    // loop's end then steps past that value. For example, with ["--port", "9000"], i goes 0 to 1
    // to read "9000", then 2 to end the loop.
    var i = 0
    while (i < args.size) {
        when (val arg = args[i]) {
            "--web" -> daemon = false
            "--daemon" -> daemon = true
            "--host" -> host = args.getOrNull(++i) ?: error("--host requires an address")
            "--port", "-p" -> port = args.getOrNull(++i)?.toIntOrNull() ?: error("--port requires a port")
            "--check-tor" -> {
                // A null result means no local Tor proxy was found and prints TOR_NOT_DETECTED.
                val tor = DesktopTorProxyProvider().detectLocalTor()
                println(tor?.let { "TOR_OK ${it.protocol.name.lowercase()}://${it.host}:${it.port}" } ?: "TOR_NOT_DETECTED")
                return
            }
            "--upload" -> {
                val path = args.getOrNull(++i) ?: error("--upload requires a file path")
                // use closes the engine after printing, even when the upload throws.
                DesktopTPostEngine().use { engine ->
                    val blob = runBlocking { engine.uploadFileToBlossom(File(path)) }
                    println("UPLOADED sha256=${blob.sha256} url=${blob.url}")
                }
                return
            }
            "--dms-checkin" -> {
                DesktopTPostEngine().use { engine ->
                    val cfg = engine.checkInDeadManSwitch()
                    println("DMS_CHECKIN_OK lastCheckInSec=${cfg.lastCheckInSec} deadlineSec=${cfg.deadlineSec()}")
                }
                return
            }
            "--run-due" -> {
                DesktopTPostEngine().use { engine ->
                    val processed = runBlocking { engine.processDueWork() }
                    println(
                        "DUE_WORK scheduled_published=${processed.publishedScheduledNotes} " +
                            "scheduled_failed=${processed.failedScheduledNotes} " +
                            "dms_triggered=${processed.triggeredDms} " +
                            "dms_published=${processed.publishedDmsNotes} " +
                            "bridges_synced=${processed.syncedBridges}",
                    )
                }
                return
            }
            "--parse-blossom" -> {
                val url = args.getOrNull(++i) ?: error("--parse-blossom requires a URL")
                val link = BlossomLinkParser.parse(url)
                if (link == null) {
                    System.err.println("Invalid Blossom URL: $url")
                    exitProcess(2)
                }
                println("sha256=${link.sha256} server=${link.server} mime=${link.guessedMime} file=${link.suggestedName}")
                return
            }
            "--inspect-bridge" -> {
                val url = args.getOrNull(++i) ?: error("--inspect-bridge requires a URL")
                val platform = SocialBridgeUrlNormalizer.detectPlatform(url)
                // normalize is called only once a platform is detected; a null from either step
                // rejects the URL.
                val normalized = platform?.let { SocialBridgeUrlNormalizer.normalize(it, url) }
                if (platform == null || normalized == null) {
                    System.err.println("Unsupported bridge URL: $url")
                    exitProcess(2)
                }
                println(
                    "platform=${platform} " +
                        "handle=${SocialBridgeUrlNormalizer.displayHandle(platform, normalized)} " +
                        "canonical=$normalized",
                )
                return
            }
            "--version", "-v" -> {
                println("tpost-alpine $version (pure-musl JVM)")
                return
            }
            "--help", "-h" -> {
                printUsage()
                return
            }
            else -> {
                System.err.println("Unknown option: $arg")
                printUsage()
                exitProcess(1)
            }
        }
        // Reached only by setting options, because every command branch returns or exits first.
        i++
    }

    val paths = DesktopStoragePaths()
    val server = TPostAlpineServer(host = host, port = port, paths = paths, version = version)
    server.start(wait = true)
    // boundPort is read after start, so it reports the port actually bound.
    println("T-Post Alpine v$version listening on http://$host:${server.boundPort}")
    if (!daemon) {
        println("Open in browser: ${server.getAccessUrl()}")
    } else {
        println("OpenRC daemon mode active (dataDir=${paths.dataDir})")
    }

    // Keep the process alive until the JVM shuts down, then close the server.
    val latch = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        server.close()
        latch.countDown()
    })
    // Blocks the main thread until the shutdown hook has closed the server and counted the latch
    // down.
    latch.await()
}

/**
 * Prints the usage text, trimIndent removing the shared indentation, for "--help" and after an
 * unknown option.
 */
private fun printUsage() {
    println(
        """
        T-Post Alpine (pure-musl JVM)
        Usage: tpost-alpine [--web|--daemon] [--host 127.0.0.1] [--port 8742] [--upload < file>] [--run-due] [--dms-checkin] [--check-tor] [--parse-blossom <url>] [--inspect-bridge <url>] [--version]
        """.trimIndent(),
    )
}
