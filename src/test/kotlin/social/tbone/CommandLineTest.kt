package social.tbone

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import social.tbone.platform.desktop.DesktopStateStore

/** Runs AlpineMain in its own JVM, as `java -jar` does, over a data folder of the test's own. */
class CommandLineTest {
    private val dir = Files.createTempDirectory("tpost-cli").toFile()

    private fun start(vararg args: String): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val builder = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "social.tbone.alpine.AlpineMainKt") + args)
        builder.environment() += mapOf("XDG_DATA_HOME" to "$dir/data", "XDG_CACHE_HOME" to "$dir/cache")
        return builder.redirectErrorStream(true).start()
    }

    private fun run(vararg args: String): Pair<Int, String> = start(*args).let { p ->
        val out = p.inputStream.readBytes().decodeToString()
        p.waitFor() to out.trim()
    }

    private fun prepared() = LocalServer(dir).useStandIns()

    @Test
    fun versionHelpAndUnknownOption() {
        assertTrue(Regex("tpost-alpine \\S+ \\(pure-musl JVM\\)").matches(run("-v").second))
        assertTrue("\nUsage: tpost-alpine" in run("--help").second)
        val (code, out) = run("--bogus")
        assertEquals(1, code)
        assertTrue(out.startsWith("Unknown option: --bogus") && "Usage: tpost-alpine" in out)
    }

    @Test
    fun parseBlossomAndInspectBridgeUrls() {
        val sha = "a".repeat(64)
        assertEquals(
            "sha256=$sha server=https://cdn.example:8443 mime=image/jpeg file=$sha.jpg",
            run("--parse-blossom", "https://cdn.example:8443/$sha.jpg").second,
        )
        assertEquals(2, run("--parse-blossom", "https://cdn.example/picture.jpg").first)
        assertEquals("platform=FACEBOOK handle=tbonebakery canonical=https://www.facebook.com/tbonebakery", run("--inspect-bridge", "https://m.facebook.com/tbonebakery?ref=x").second)
        assertEquals("platform=BLUESKY handle=@tbone.bsky.social canonical=https://bsky.app/profile/tbone.bsky.social", run("--inspect-bridge", "https://bsky.app/profile/tbone.bsky.social").second)
        assertEquals("platform=MASTODON handle=@tbone@mastodon.social canonical=https://mastodon.social/@tbone", run("--inspect-bridge", "https://mastodon.social/@tbone").second)
        assertEquals("platform=TELEGRAM handle=@tbonenews canonical=https://t.me/tbonenews", run("--inspect-bridge", "https://t.me/tbonenews").second)
        assertEquals(2, run("--inspect-bridge", "https://example.com/tbone").first)
    }

    @Test
    fun uploadToDefaultServerAndDeadManCheckIn() {
        prepared().close()
        val file = File(dir, "photo.jpg").apply { writeBytes(Random.nextBytes(3000)) }
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals("UPLOADED sha256=$sha url=${StandIns.blossomUrl}/$sha", run("--upload", file.path).second)
        val checkIn = Regex("DMS_CHECKIN_OK lastCheckInSec=(\\d+) deadlineSec=(\\d+)").matchEntire(run("--dms-checkin").second)!!
        val (last, deadline) = checkIn.groupValues.drop(1).map { it.toLong() }
        assertEquals(last + 72 * 3600, deadline)
        LocalServer(dir).use { local ->
            assertEquals(sha, local.snapshot()["mediaBlobs"]!!.jsonArray.single().str("sha256"))
            assertEquals("$last", local.snapshot()["deadManSwitch"]!!.str("lastCheckInSec"))
        }
    }

    @Test
    fun runDuePublishesDueNoteAndExpiredSwitchNotes() {
        val pubkey = prepared().use { local ->
            local.call("notes/compose", """{"content":"due now","scheduledForSec":${System.currentTimeMillis() / 1000 - 5}}""")
            local.call("notes/compose", """{"content":"later"}""")
            local.call("notes/compose", """{"content":"if I go quiet","isDms":true}""")
            local.call("dms/arm", """{"enabled":true,"intervalHours":1}""")
            local.snapshot()["accounts"]!!.jsonArray.single().str("pubkeyHex")
        }
        DesktopStateStore(File(dir, "data/tpost/state.json")).update {
            it.copy(deadManSwitch = it.deadManSwitch.copy(lastCheckInSec = System.currentTimeMillis() / 1000 - 7200))
        }
        assertEquals(
            "DUE_WORK scheduled_published=1 scheduled_failed=0 dms_triggered=1 dms_published=1 bridges_synced=0",
            run("--run-due").second,
        )
        val contents = StandIns.req("""{"authors":["$pubkey"]}""").map { it.str("content") }.toSet()
        assertEquals(setOf("due now", "if I go quiet"), contents)
        LocalServer(dir).use { assertEquals("false", it.snapshot()["deadManSwitch"]!!.jsonObject["enabled"].toString()) }
    }

    @Test
    fun serverPrintsItsUrlServesThePageAndStopsOnSigterm() {
        val web = start("--port", "0")
        val lines = web.inputStream.bufferedReader()
        val port = Regex("T-Post Alpine v\\S+ listening on http://127.0.0.1:(\\d+)").matchEntire(lines.readLine())!!.groupValues[1]
        assertEquals("Open in browser: http://127.0.0.1:$port/", lines.readLine())
        assertEquals(200, StandIns.get("http://127.0.0.1:$port/").statusCode())
        web.destroy()
        assertTrue(web.waitFor(10, TimeUnit.SECONDS))
        assertEquals(143, web.exitValue())
        val daemon = start("--daemon", "--port", "0")
        val daemonLines = daemon.inputStream.bufferedReader()
        daemonLines.readLine()
        assertEquals("OpenRC daemon mode active (dataDir=$dir/data/tpost)", daemonLines.readLine())
        daemon.destroy()
    }

    @Test
    fun checkTorFindsLocalTorOnlyWhileItRuns() {
        val tor = ProcessBuilder("tor", "--SocksPort", "9050", "--DataDirectory", "$dir/tor").redirectErrorStream(true).start()
        try {
            val log = tor.inputStream.bufferedReader()
            while (log.readLine()?.contains("Opened Socks listener") == false) Unit
            assertEquals("TOR_OK socks5://127.0.0.1:9050", run("--check-tor").second)
        } finally {
            tor.destroy()
            tor.waitFor()
        }
        assertEquals("TOR_NOT_DETECTED", run("--check-tor").second)
    }
}
