/*
 * Runs a real TPostAlpineServer per test through LocalServer over HTTP and checks each route's
 * answers against the node relay and Blossom processes started by StandIns. Most tests first call
 * useStandIns, so the account, the relay list and the Blossom list point only at those processes.
 * Results are then read back in one of three ways: through snapshot, through StandIns.get on
 * Blossom URLs, or through StandIns.req queries to the relay. Routes that reject input are
 * expected to answer 400, and LocalServer.error returns the error string from that answer.
 */
package social.tbone

import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import social.tbone.StandIns.blossomUrl
import social.tbone.StandIns.relayUrl

class ServerRoutesTest {
    /**
     * Account key imported by useStandIns; pub3 is the author the relay queries expect on the
     * events this account publishes.
     */
    private val key3 = "0000000000000000000000000000000000000000000000000000000000000003"
    private val pub3 = "f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9"

    /**
     * Unlike call, this does not check the status code, so a failed upload surfaces as a JSON
     * parse error or a missing field in a later assertion.
     */
    private fun LocalServer.upload(bytes: ByteArray, name: String) = Json.parseToJsonElement(
        StandIns.http.send(
            HttpRequest.newBuilder(URI("${server.getAccessUrl()}api/blossom/upload?name=$name&server="))
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body(),
    )

    @Test
    fun pageListsRoutesAndBadInputAnswers400() = LocalServer().use { local ->
        val page = String(StandIns.get(local.server.getAccessUrl()).body())
        // The page served at the root must name the routes, shown here by two of them.
        assertTrue("blossom/upload" in page && "bridges/export" in page)
        // The relays/add route rejects the http scheme with a 400 and this exact message.
        assertEquals("Invalid relay URL: http://relay.example", local.error("relays/add", """{"url":"http://relay.example"}"""))
        // The raw send is used here because call and error would assert 200 or 400 instead of the
        // 404 an unknown route gets.
        assertEquals(404, local.send("nope").first)
    }

    @Test
    fun blossomServersLibrarySyncMirrorDeleteAndServerList() = LocalServer().use { local ->
        local.useStandIns(key3)
        assertTrue("Invalid Blossom server URL" in local.error("blossom/servers/add", """{"url":"ftp:/x"}"""))
        val bytes = Random.nextBytes(2000)
        val blob = local.upload(bytes, "a.bin")
        // The hex digest is computed locally to check the server's sha256 field; the Java
        // formatter renders a negative Byte as unsigned, so each byte gives exactly two digits.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(sha, blob.str("sha256"))
        // The returned URL must serve the same bytes back unchanged.
        assertContentEquals(bytes, StandIns.get(blob.str("url")).body())

        // A second server with the same key uploads a 50-byte blob to the same Blossom process, so
        // that process holds one blob the first server has not recorded; sync therefore adds
        // exactly 1, for 2 media blobs in all.
        LocalServer().use { other -> other.useStandIns(key3).upload(Random.nextBytes(50), "b.bin") }
        assertEquals(1, local.call("blossom/sync", """{"server":"$blossomUrl"}""").jsonObject["added"]!!.jsonPrimitive.content.toInt())
        assertEquals(2, local.snapshot()["mediaBlobs"]!!.jsonArray.size)
        // Linking an outside URL adds a third library entry, which is why the count is back to 2
        // after the delete below removes one.
        local.call("blossom/link", """{"url":"https://cdn.example/${"b".repeat(64)}.png"}""")

        // The second Blossom process, on its own port, serves as the mirror target.
        val target = "http://127.0.0.1:${StandIns.blossom2}"
        val mirror = local.call("blossom/mirror", """{"sha256":"$sha","targetServer":"$target"}""")
        assertContentEquals(bytes, StandIns.get("$target/$sha").body())
        assertEquals("$target/$sha", mirror.jsonObject["mirrors"]!!.jsonArray.single().jsonPrimitive.content)
        // Because removeFromServer is true, the blob is also deleted from the origin Blossom
        // process, which the 404 on the next line confirms.
        assertEquals("true", local.call("blossom/delete", """{"sha256":"$sha","removeFromServer":true}""").str("deleted"))
        assertEquals(404, StandIns.get(blob.str("url")).statusCode())
        assertEquals(2, local.snapshot()["mediaBlobs"]!!.jsonArray.size)

        // The server list is published to the only relay useStandIns configured.
        assertEquals(relayUrl, local.call("blossom/servers/publish").jsonObject["acceptedRelays"]!!.jsonArray.single().jsonPrimitive.content)
        // Queries the kind 10063 server-list events by pub3 and checks the last one returned; it
        // lists only blossomUrl, since the ftp URL was rejected.
        val list = StandIns.req("""{"kinds":[10063],"authors":["$pub3"]}""").last()
        assertEquals("""[["server","$blossomUrl"]]""", list["tags"].toString())
    }

    @Test
    fun notesAndPollsPublishedOrFailedWithReason() = LocalServer().use { local ->
        local.useStandIns(key3)
        // Content that is only whitespace, with no media, counts as empty.
        assertEquals("Note needs text or at least one media link.", local.error("notes/compose", """{"content":"  "}"""))
        val note = local.call(
            "notes/compose",
            """{"content":"Rye #bread","mediaUrls":["$blossomUrl/${"c".repeat(64)}.jpg"],"contentWarning":"crumbs","extraHashtags":["baking"]}""",
        )
        val poll = local.call("notes/compose", """{"content":"Which?","pollEnabled":true,"pollOptions":["Rye","Spelt"]}""")
        for (id in listOf(note.str("id"), poll.str("id"))) local.call("notes/publish", """{"id":"$id"}""")
        val notes = local.snapshot()["scheduledNotes"]!!.jsonArray.associateBy { it.str("id") }
        assertEquals(listOf("PUBLISHED", "PUBLISHED"), notes.values.map { it.str("status") })
        // The published events are fetched by id and keyed by kind, so "1" is the note and "1068"
        // is the poll.
        val sent = StandIns.req("""{"ids":["${notes[note.str("id")]!!.str("publishedEventId")}","${notes[poll.str("id")]!!.str("publishedEventId")}"]}""")
            .associateBy { it["kind"]!!.jsonPrimitive.content }
        val noteTags = sent["1"]!!["tags"]!!.jsonArray.map { it.jsonArray.map { t -> t.jsonPrimitive.content } }
        // The "#bread" in the content and the extra hashtag "baking" both become t tags, and
        // contentWarning becomes a content-warning tag.
        assertTrue(listOf("content-warning", "crumbs") in noteTags && listOf("t", "bread") in noteTags && listOf("t", "baking") in noteTags)
        // The media URL is carried in an imeta tag whose second entry is prefixed with "url ".
        assertTrue(noteTags.any { it[0] == "imeta" && it[1] == "url $blossomUrl/${"c".repeat(64)}.jpg" })
        // The options are numbered opt_1, opt_2 in the order given; exact string equality also
        // means the poll carries no other tags.
        assertEquals(
            """[["option","opt_1","Rye"],["option","opt_2","Spelt"],["polltype","singlechoice"]]""",
            sent["1068"]!!["tags"].toString(),
        )

        local.call("relays/remove", """{"url":"$relayUrl"}""")
        // freePort closes its socket, so nothing listens at this relay and publishing can only
        // fail.
        local.call("relays/add", """{"url":"ws://127.0.0.1:${StandIns.freePort()}"}""")
        val lost = local.call("notes/compose", """{"content":"nowhere"}""").str("id")
        val report = local.call("notes/publish", """{"id":"$lost"}""").jsonObject
        assertEquals(1, report["failedRelays"]!!.jsonObject.size)
        val failed = local.snapshot()["scheduledNotes"]!!.jsonArray.first { it.str("id") == lost }
        assertEquals("FAILED", failed.str("status"))
        // With the relay unreachable, the one relay counts as failed rather than rejected.
        assertEquals("No relay accepted (0 rejected, 1 failed)", failed.str("lastError"))
    }

    @Test
    fun backgroundLoopPublishesDueNoteWithoutCall() = LocalServer().use { local ->
        local.useStandIns(key3)
        // The note is scheduled 2 seconds ahead in epoch seconds; the loop polls every 500 ms for
        // up to 20 s, and single() requires this to be the only scheduled note.
        val id = local.call("notes/compose", """{"content":"later","scheduledForSec":${System.currentTimeMillis() / 1000 + 2}}""").str("id")
        val deadline = System.currentTimeMillis() + 20_000
        while (local.snapshot()["scheduledNotes"]!!.jsonArray.single().str("status") != "PUBLISHED") {
            assertTrue(System.currentTimeMillis() < deadline, "note $id not published by the background loop")
            Thread.sleep(500)
        }
    }

    @Test
    fun relaysAddRemoveResetExportImport() = LocalServer().use { local ->
        assertEquals(Tunables.NEW_INSTALL_RELAYS, local.snapshot()["relays"]!!.jsonArray.map { it.jsonPrimitive.content })
        // An account is imported before export because the expected file name carries a prefix
        // that repeats the start of pub3.
        local.call("accounts/import", """{"key":"$key3"}""")
        local.call("relays/add", """{"url":"ws://127.0.0.1:7777/"}""")
        local.call("relays/remove", """{"url":"${Tunables.NEW_INSTALL_RELAYS.first()}"}""")
        val exported = local.call("relays/export")
        assertTrue(exported.str("fileName").startsWith("tbone-relays-f9308a01-"))
        local.call("relays/reset")
        assertEquals(Tunables.NEW_INSTALL_RELAYS, local.snapshot()["relays"]!!.jsonArray.map { it.jsonPrimitive.content })
        // The exported text is encoded as a JSON string literal so its quotes and newlines survive
        // being embedded in the request body.
        val text = Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(exported.str("text")))
        // The export held the N defaults minus the first plus 7777, which is N again, so import
        // reports NEW_INSTALL_RELAYS.size.
        assertEquals("${Tunables.NEW_INSTALL_RELAYS.size}", local.call("relays/import", """{"text":$text}""").str("imported"))
        // The relay was added with a trailing slash but is expected without it, so stored URLs are
        // normalized.
        assertTrue("ws://127.0.0.1:7777" in local.snapshot()["relays"]!!.jsonArray.map { it.jsonPrimitive.content })
        // Truncated JSON is rejected with a 400 and some non-blank message.
        assertTrue(local.error("relays/import", """{"text":"{\"kind\": 10002,"}""").isNotBlank())
    }

    @Test
    fun pinDecoysAndDuressWipe() = LocalServer().use { local ->
        local.call("accounts/generate")
        assertEquals("PIN must be at least 4 characters.", local.error("pin/set", """{"pin":"123"}"""))
        local.call("pin/set", """{"pin":"2468"}""")
        assertEquals("true", local.call("pin/verify", """{"pin":"2468"}""").str("ok"))
        assertEquals("false", local.call("pin/verify", """{"pin":"1357"}""").str("ok"))
        // Clearing returns the security state with pinHash as JSON null.
        assertEquals(JsonNull, local.call("pin/clear").jsonObject["pinHash"])
        local.call("decoys/upsert", """{"id":"a","title":"Shopping","body":"milk"}""")
        // Waiting over a second between upserts gives them distinguishable times; the list is
        // expected newest first.
        Thread.sleep(1100)
        local.call("decoys/upsert", """{"id":"b","title":"Todo","body":"call"}""")
        val decoys = { local.snapshot()["security"]!!.jsonObject["decoyNotes"]!!.jsonArray.map { it.str("id") } }
        assertEquals(listOf("b", "a"), decoys())
        local.call("decoys/delete", """{"id":"b"}""")
        assertEquals(listOf("a"), decoys())
        local.call("wipe")
        // The wipe must leave data/tpost existing but empty; list()!! throws if the folder is
        // gone.
        assertEquals(emptyList(), local.dir.resolve("data/tpost").list()!!.toList())
        assertEquals(0, local.snapshot()["accounts"]!!.jsonArray.size)
    }

    @Test
    fun torRequiredWithoutProxyRefusesProbeAndDownload() = LocalServer().use { local ->
        val port = StandIns.freePort()
        // Tor is required, and the proxy port has nothing listening.
        local.call("tor/config", """{"torRequired":true,"host":"127.0.0.1","port":$port}""")
        // Detection answers JSON null when no proxy is found; takeUnless turns that into a Kotlin
        // null.
        assertNull(local.call("tor/detect").takeUnless { it == JsonNull })
        // Reading StandIns.social starts social.mjs and redirects the tpost.* base URLs to it.
        val url = "http://127.0.0.1:${StandIns.social}/media/clip.mp4"
        val refusal = "Tor kill-switch is active but no Tor proxy is reachable"
        // Both media routes refuse with the same kill-switch message rather than fetching the URL
        // directly.
        assertEquals(refusal, local.error("media/probe", """{"url":"$url"}"""))
        assertEquals(refusal, local.error("media/download", """{"url":"$url"}"""))
    }
}
