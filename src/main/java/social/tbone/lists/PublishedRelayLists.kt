/*
 * Extracts URLs from kind 10002 relay-list events and kind 10063 server-list events. Each function
 * first checks the event kind and returns an empty list on a mismatch. It keeps tags that have at
 * least two entries and the expected first entry, and runs the second entry through
 * normalizeRelayUrl (blossomServers through BlossomServerUrl.normalize). It then drops invalid
 * and duplicate URLs and keeps the first 100. The object
 * holds no state.
 */
package social.tbone.lists

import java.net.URI
import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.nostr.Event
import social.tbone.nostr.relay.RelayPool

object PublishedRelayLists {
    const val MAX_PREFERRED_RELAYS = 100
    const val MAX_BLOSSOM_SERVERS = 100

    fun allRelays(event: Event): List<String> {
        if (event.kind != RelayFileFormat.RELAY_KIND) return emptyList()
        // The limit is applied after duplicates are removed, so it counts distinct URLs.
        return event.parsedTags
            .asSequence()
            .filter { it.size >= 2 && it.firstOrNull() == "r" }
            .mapNotNull { normalizeRelayUrl(it[1]) }
            .distinct()
            .take(MAX_PREFERRED_RELAYS)
            .toList()
    }

    fun preferredRelays(event: Event): List<String> {
        if (event.kind != RelayFileFormat.RELAY_KIND) return emptyList()
        return event.parsedTags
            .asSequence()
            .filter { it.size >= 2 && it.firstOrNull() == "r" }
            // Relays without a read or write marker are used for both.
            .filter {
                // A two-entry tag has no marker, so it yields an empty string and is kept.
                val marker = it.getOrNull(2).orEmpty()
                marker != "write" && marker != "read"
            }
            .mapNotNull { normalizeRelayUrl(it[1]) }
            .distinct()
            .take(MAX_PREFERRED_RELAYS)
            .toList()
    }

    fun allRelaysWithMarkers(event: Event): List<RelayFileFormat.RelayMarker> {
        if (event.kind != RelayFileFormat.RELAY_KIND) return emptyList()
        // Duplicate URLs keep the markers of their first tag; a "read" or "write" marker is kept,
        // and no marker (or any other value) gives null, meaning both.
        return event.parsedTags
            .asSequence()
            .filter { it.size >= 2 && it.firstOrNull() == "r" }
            .mapNotNull { tag ->
                val url = normalizeRelayUrl(tag[1]) ?: return@mapNotNull null
                val marker = tag.getOrNull(2).orEmpty()
                RelayFileFormat.RelayMarker(
                    url = url,
                    marker = marker.takeIf { it == "read" || it == "write" },
                )
            }
            .distinctBy { it.url }
            .take(MAX_PREFERRED_RELAYS)
            .toList()
    }

    fun blossomServers(event: Event): List<String> {
        if (event.kind != 10063) return emptyList()
        return event.parsedTags
            .asSequence()
            .filter {
                // Either tag name is accepted.
                it.size >= 2 &&
                    (it.firstOrNull() == "server" || it.firstOrNull() == "u")
            }
            .mapNotNull { BlossomServerUrl.normalize(it[1]) }
            .distinct()
            .take(MAX_BLOSSOM_SERVERS)
            .toList()
    }

    private fun normalizeRelayUrl(raw: String): String? {
        val trimmed = raw.trim()
        // An invalid URI throws, which becomes null here.
        val parsed = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val scheme = parsed.scheme?.lowercase() ?: return null
        if (scheme != "wss" && scheme != "ws") return null
        // URLs with no host or with user info before an @ are rejected.
        if (parsed.host.isNullOrBlank() || parsed.rawUserInfo != null) return null
        return RelayPool.normalize(trimmed).replaceFirst(Regex("^${Regex.escape(parsed.scheme)}://"), "$scheme://")
    }
}
