package social.tbone

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import social.tbone.lists.PublishedRelayLists
import social.tbone.lists.RelayFileFormat
import social.tbone.lists.RelayFileFormat.RelayMarker
import social.tbone.nostr.Crypto
import social.tbone.nostr.UnsignedEvent

class RelayListsTest {
    private fun event(kind: Int, tags: String) = Crypto.generateKeyPair().let { (secret, pubkey) ->
        UnsignedEvent(pubkey, 1_800_000_000, kind, Json.parseToJsonElement(tags).jsonArray, "").sign(secret)
    }

    @Test
    fun publishedListsReadMarkersAndServersAndFilesRoundTrip() {
        val relays = event(
            10002,
            """[["r","wss://a.example/"],["r","wss://b.example","read"],["r","wss://c.example","write"],["r","wss://a.example","read"],["p","x"]]""",
        )
        val markers = listOf(RelayMarker("wss://a.example"), RelayMarker("wss://b.example", "read"), RelayMarker("wss://c.example", "write"))
        assertEquals(markers.map { it.url }, PublishedRelayLists.allRelays(relays))
        assertEquals(listOf("wss://a.example"), PublishedRelayLists.preferredRelays(relays))
        assertEquals(markers, PublishedRelayLists.allRelaysWithMarkers(relays))
        assertEquals(emptyList(), PublishedRelayLists.blossomServers(relays))
        val servers = event(10063, """[["server","https://blossom.example"],["u","https://cdn.example"]]""")
        assertEquals(listOf("https://blossom.example", "https://cdn.example"), PublishedRelayLists.blossomServers(servers))

        val parsed = RelayFileFormat.parse(RelayFileFormat.exportWithMarkers(relays.pubkey, markers))
        assertEquals(listOf(markers, relays.pubkey), listOf(parsed.relaysWithMarkers, parsed.ownerPubkey))
        assertEquals("tbone-relays-${relays.pubkey.take(8)}-2026-12-25.json", RelayFileFormat.suggestedFileName(relays.pubkey, "2026-12-25"))
    }
}
