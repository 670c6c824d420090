package social.tbone

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import social.tbone.StandIns.blossomUrl

class BridgesAndMediaTest {
    private fun LocalServer.ready() = apply {
        StandIns.social
        useStandIns()
    }

    @Test
    fun bridgesOfEachPlatformSyncOnceThenSkipToggleAndRemove() = LocalServer().use { local ->
        local.ready()
        assertTrue("Unsupported bridge URL" in local.error("bridges/add", """{"url":"https://example.com/someone"}"""))
        val urls = listOf(
            "https://facebook.com/tbonebakery/", "https://bsky.app/profile/tbone.bsky.social",
            "https://mastodon.social/@tbone", "https://t.me/s/tbonenews",
        )
        for (url in urls) {
            val bridge = local.call("bridges/add", """{"url":"$url","includeSourceLink":true}""")
            val first = local.call("bridges/sync", """{"id":"${bridge.str("id")}"}""")
            assertEquals(JsonNull, first.jsonObject["error"], url)
            val published = first.str("postsPublished").toInt()
            assertTrue(published > 0, url)
            val notes = StandIns.req("""{"authors":["${bridge.str("nostrPubkeyHex")}"],"kinds":[1]}""")
            assertEquals(published, notes.size, url)
            assertTrue(notes.all { "Source: " in it.str("content") }, url)
            val image = notes.flatMap { it["tags"]!!.jsonArray }.map { it.jsonArray[1].jsonPrimitive.content }
                .firstOrNull { it.startsWith("url $blossomUrl/") }
            assertNotNull(image, "$url: no image on the Blossom stand-in")
            assertEquals(200, StandIns.get(image.removePrefix("url ")).statusCode())
            val second = local.call("bridges/sync", """{"id":"${bridge.str("id")}"}""")
            assertEquals(listOf("0", first.str("postsFetched")), listOf(second.str("postsPublished"), second.str("postsSkipped")))
        }
        // A truncated link expands to its full facet URL, "$" and all.
        assertTrue(StandIns.req("""{"kinds":[1]}""").any { "shop.example.com/offers?price=\$5" in it.str("content") })
        val bridges = local.snapshot()["bridges"]!!.jsonArray
        assertEquals(setOf("FACEBOOK", "BLUESKY", "MASTODON", "TELEGRAM"), bridges.map { it.str("platform") }.toSet())
        val id = bridges.first().str("id")
        local.call("bridges/toggle", """{"id":"$id","enabled":false}""")
        assertEquals("false", local.snapshot()["bridges"]!!.jsonArray.first { it.str("id") == id }.str("enabled"))
        local.call("bridges/remove", """{"id":"$id"}""")
        assertEquals(3, local.snapshot()["bridges"]!!.jsonArray.size)
    }

    @Test
    fun bridgeBackupRestoresBridgeAndKeyOnlyWithItsPassphrase() = LocalServer().use { local ->
        local.ready()
        val bridge = local.call("bridges/add", """{"url":"https://bsky.app/profile/tbone.bsky.social"}""")
        val backup = local.call("bridges/export", """{"id":"${bridge.str("id")}","passphrase":"rye and spelt"}""").str("base64")
        val header = String(java.util.Base64.getDecoder().decode(backup))
        assertTrue("\"magic\": \"TPOST_FB_BRIDGE_BACKUP\"" in header && "\"iterations\"" in header, header)
        local.call("bridges/remove", """{"id":"${bridge.str("id")}"}""")
        assertEquals("Wrong passphrase or damaged backup.", local.error("bridges/import", """{"base64":"$backup","passphrase":"spelt"}"""))
        val restored = local.call("bridges/import", """{"base64":"$backup","passphrase":"rye and spelt"}""")
        assertEquals(bridge.str("nostrPubkeyHex"), restored.str("nostrPubkeyHex"))
        val synced = local.call("bridges/sync", """{"id":"${restored.str("id")}"}""")
        assertEquals(listOf(JsonNull, true), listOf(synced.jsonObject["error"], synced.str("postsPublished").toInt() > 0))
    }

    @Test
    fun linkedMediaToolsProbeAndDownloadToBlossom() = LocalServer().use { local ->
        local.ready()
        val tools = local.call("media/tools").jsonObject
        assertTrue(tools.values.none { it == JsonNull }, "$tools")
        val url = "http://127.0.0.1:${StandIns.social}/media/clip.mp4"
        val info = local.call("media/probe", """{"url":"$url"}""")
        assertEquals("clip", info.str("title"))
        assertTrue(info.jsonObject["formats"]!!.jsonArray.isNotEmpty())
        val audio = local.call("media/download", """{"url":"$url","mediaType":"AUDIO","audioFormat":"MP3"}""")
        assertEquals(listOf("clip.mp3", "audio/mpeg"), listOf(audio.str("filename"), audio.str("mime")))
        assertEquals(audio.str("sizeBytes").toInt(), StandIns.get(audio.str("url")).body().size)
        assertEquals(audio.str("sha256"), local.snapshot()["mediaBlobs"]!!.jsonArray.first().str("sha256"))
    }
}
