/*
 * Converts relay lists between kind-10002 event JSON files and lists of normalised relay URLs.
 * Export builds one event object whose tags hold "r" entries and pretty-prints it. Import looks at
 * the input's shape: text that does not start with "{" or "[" goes to a line scanner, and
 * everything else is parsed as JSON and routed through parseJson to readObject, readTags or
 * readLooseArray. Each candidate URL passes through a per-parse Collector, which validates it with
 * normalizeRelayUrl, drops duplicates while keeping first-seen order and marker, and counts
 * rejects. The collector's contents then become a Parsed result, or an error message when nothing
 * usable was found or the relay cap is exceeded.
 */
package social.tbone.lists

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import social.tbone.nostr.relay.RelayPool

/**
 * Parsing and serialisation of Nostr relay lists to and from files. A relay list is a relay-list
 * event (kind [RELAY_KIND]) whose `tags` carry the relays as `["r", <url>, <optional read|write marker>]`
 * entries. Exported files are a single such event object.
 *
 * The importer is tolerant of several shapes — a bare JSON array of URLs, a JSON object wrapping an
 * array in some key, a newline/CSV text dump, or one or multiple relay-list events. Every URL is still
 * individually validated and the number of relays is capped.
 */
object RelayFileFormat {

    /** NIP-65 relay-list event kind. */
    const val RELAY_KIND = 10002

    /** Largest input, in characters, that is parsed at all. */
    const val MAX_FILE_CHARS = 8_000_000

    /** Most relays accepted from one file. */
    const val MAX_RELAYS = 200

    /** A relay URL with an optional "read"/"write" marker. */
    data class RelayMarker(val url: String, val marker: String? = null)

    /**
     * Result of one import; relays and relaysWithMarkers come from the same Collector, so they
     * list the same URLs in the same order. On some error paths ownerPubkey and skipped are still
     * filled in, so a caller can report how many entries were rejected.
     */
    data class Parsed(
        val relays: List<String> = emptyList(),
        val relaysWithMarkers: List<RelayMarker> = emptyList(),
        val ownerPubkey: String? = null,
        val skipped: Int = 0,
        /** Non-null when the file couldn't be read at all (in which case [relays] is empty). */
        val error: String? = null,
    )

    /**
     * Build a pretty-printed kind-10002 relay-list event JSON string from [relays], each written as a
     * bare `["r", url]` tag. [createdAtSeconds] defaults to the current time.
     */
    fun export(ownerPubkey: String, relays: List<String>, createdAtSeconds: Long = System.currentTimeMillis() / 1000): String {
        /**
         * Only the unsigned event fields are written: there is no id or sig, and content is always
         * empty.
         */
        val event = buildJsonObject {
            put("kind", JsonPrimitive(RELAY_KIND))
            put("created_at", JsonPrimitive(createdAtSeconds))
            put("pubkey", JsonPrimitive(ownerPubkey))
            put("tags", buildJsonArray {
                relays.forEach { r -> add(buildJsonArray { add(JsonPrimitive("r")); add(JsonPrimitive(r)) }) }
            })
            put("content", JsonPrimitive(""))
        }
        /**
         * The trailing newline makes the written file end with a line break.
         */
        return pretty.encodeToString(JsonObject.serializer(), event) + "\n"
    }

    /**
     * Like [export], but writes each relay's read/write marker when it has one; a [RelayMarker] with a
     * null marker writes a bare `["r", url]` entry, matching [export]'s behaviour.
     */
    fun exportWithMarkers(
        ownerPubkey: String,
        relaysWithMarkers: List<RelayMarker>,
        createdAtSeconds: Long = System.currentTimeMillis() / 1000,
    ): String {
        val event = buildJsonObject {
            put("kind", JsonPrimitive(RELAY_KIND))
            put("created_at", JsonPrimitive(createdAtSeconds))
            put("pubkey", JsonPrimitive(ownerPubkey))
            put("tags", buildJsonArray {
                relaysWithMarkers.forEach { rm ->
                    add(buildJsonArray {
                        add(JsonPrimitive("r"))
                        add(JsonPrimitive(rm.url))
                        // The marker is written as given with no check here; markers that come out
                        // of Collector are already only "read", "write" or null.
                        if (rm.marker != null) add(JsonPrimitive(rm.marker))
                    })
                }
            })
            put("content", JsonPrimitive(""))
        }
        return pretty.encodeToString(JsonObject.serializer(), event) + "\n"
    }

    /** Default file name for an export: tbone-relays-<pub8>-<date>.json. */
    fun suggestedFileName(ownerPubkey: String, dateYyyyMmDd: String): String =
        "tbone-relays-${ownerPubkey.take(8)}-$dateYyyyMmDd.json"

    // --- Import -----------------------------------------------------------------------------------

    /** Parse [rawText] (any mix the importer supports, see class doc) into unique relay URLs + owner. */
    fun parse(rawText: String): Parsed {
        // The byte-order mark must be stripped first, otherwise a BOM-prefixed JSON file would
        // fail the "{"/"[" test below and be scanned as plain text.
        val text = rawText.removePrefix("\uFEFF").trim()
        if (text.isEmpty()) return Parsed(error = "The file is empty.")
        // The size check runs before any JSON parsing, so an oversized input never builds a tree.
        if (text.length > MAX_FILE_CHARS) return Parsed(error = "The file is too large to be a relay list.")

        if (!text.startsWith("{") && !text.startsWith("[")) return parsePlainText(text)

        // Malformed JSON throws; runCatching turns that into an error result instead of letting
        // the exception escape.
        val root = runCatching { Json.parseToJsonElement(text) }.getOrNull()
            ?: return Parsed(error = "The file looks like JSON but could not be read.")
        return parseJson(root)
    }

    private fun parseJson(root: JsonElement): Parsed {
        val collector = Collector()
        var owner: String? = null
        when (root) {
            is JsonObject -> {
                // readObject returns a message on failure and null on success, so a non-null value
                // is passed straight back as the error.
                readObject(root, collector)?.let { return Parsed(error = it) }
                owner = root.str("pubkey")
            }
            is JsonArray -> {
                // Only objects carrying a tags array count as events; an array of URL strings or
                // url objects has none and falls through to readLooseArray.
                val events = root.filterIsInstance<JsonObject>().filter { it["tags"] is JsonArray }
                if (events.isNotEmpty()) {
                    // An array of events: read only the newest relay-list one (events without a kind count as one).
                    val usable = events.filter { it.int("kind") == null || it.int("kind") == RELAY_KIND }
                    if (usable.isEmpty()) {
                        // The message names the kind of the first event that has one; if no event
                        // has a kind, a generic message is used.
                        val k = events.firstNotNullOfOrNull { it.int("kind") }
                        return Parsed(error = k?.let { "This file is a kind $it event, not a relay list (kind $RELAY_KIND)." }
                            ?: "Unrecognised file contents.")
                    }
                    // Events with created_at 100 and 200 give the 200 one; a missing created_at
                    // counts as 0, and on a tie maxBy keeps the earlier event.
                    val newest = usable.maxBy { it.long("created_at") ?: 0L }
                    readObject(newest, collector)?.let { return Parsed(error = it) }
                    owner = newest.str("pubkey")
                } else {
                    readLooseArray(root, collector)
                }
            }
            else -> return Parsed(error = "Unrecognised file contents.")
        }
        val relays = collector.relays()
        val markers = collector.markers()
        return when {
            // The skipped count separates a file with no relay entries from one whose every entry
            // was rejected.
            relays.isEmpty() && collector.skipped == 0 -> Parsed(ownerPubkey = owner, error = "No relays found in this file.")
            relays.isEmpty() -> Parsed(ownerPubkey = owner, skipped = collector.skipped, error = "No valid relay URLs found in this file.")
            // The cap is checked after collection, so 201 unique valid URLs fail the whole import
            // rather than being truncated; duplicates do not count because Collector drops them.
            relays.size > MAX_RELAYS -> Parsed(error = "This file has more than $MAX_RELAYS relays — refusing to import it.")
            else -> Parsed(relays = relays, relaysWithMarkers = markers, ownerPubkey = owner, skipped = collector.skipped)
        }
    }

    /**
     * Extract relays from one JSON object, spotting the source by shape: an event object carries a
     * "tags" array of ["r",url] tags; anything else is searched across the common list keys in
     * [CONTAINER_KEYS] and [RELAY_CONTAINER_KEYS].
     */
    private fun readObject(obj: JsonObject, out: Collector): String? {
        (obj["tags"] as? JsonArray)?.let { tags ->
            obj.int("kind")?.let { if (it != RELAY_KIND) return "This file is a kind $it event, not a relay list (kind $RELAY_KIND)." }
            // Reaching this point means kind is absent or equals RELAY_KIND; success is returned
            // even when no "r" tag exists, and the empty case is left to parseJson.
            readTags(tags, out)
            return null
        }
        // Every key is scanned, not just the first match, so relays found under several keys merge
        // into one collector.
        var found = false
        for (key in CONTAINER_KEYS) {
            // A nested object is read only if it has tags; its error message is discarded, and
            // found is set only when that nested read succeeded.
            when (val v = obj[key]) {
                is JsonArray -> { readLooseArray(v, out); found = true }
                is JsonObject -> if (v["tags"] is JsonArray) found = readObject(v, out) == null || found
                else -> {}
            }
        }
        // These keys are accepted only when they hold arrays.
        for (key in RELAY_CONTAINER_KEYS) {
            (obj[key] as? JsonArray)?.let { readLooseArray(it, out); found = true }
        }
        return if (found) null else "Unrecognised file contents (no relay tags or relay list)."
    }

    /**
     * Tags that are not arrays or have no string name are ignored without counting as skipped;
     * only an "r" tag with no URL counts.
     */
    private fun readTags(tags: JsonArray, out: Collector) {
        for (t in tags) {
            val arr = t as? JsonArray ?: continue
            val name = arr.getOrNull(0).contentStr() ?: continue
            if (name == "r") {
                val url = arr.getOrNull(1).contentStr()
                if (url == null) {
                    out.skip()
                    continue
                }
                val marker = arr.getOrNull(2).contentStr()
                out.add(url, marker)
            }
        }
    }

    /** A lenient list: accepts relay tag arrays, plain URL values, or objects with a url/relay/relay_url/r field. */
    private fun readLooseArray(arr: JsonArray, out: Collector) {
        // Each element either adds a URL or counts one skip, except JSON null, which is ignored.
        for (el in arr) when (el) {
            is JsonPrimitive -> if (el !is JsonNull) out.add(el.contentOrNull)
            is JsonArray -> if (el.getOrNull(0).contentStr() == "r") {
                val url = el.getOrNull(1).contentStr()
                val marker = el.getOrNull(2).contentStr()
                if (url != null) out.add(url, marker) else out.skip()
            } else out.skip()
            is JsonObject -> {
                // The first key present wins, in the order url, relay, relay_url, r.
                val url = el.str("url") ?: el.str("relay") ?: el.str("relay_url") ?: el.str("r")
                if (url != null) {
                    // Any marker value other than read or write is later dropped to null by
                    // Collector.
                    val marker = el.str("marker") ?: el.str("type") ?: el.str("permission")
                    out.add(url, marker)
                } else out.skip()
            }
        }
    }

    /** Last-resort: pull wss:// / ws:// URLs out of free text (one per line, or any separators; "#" lines are skipped). */
    private fun parsePlainText(text: String): Parsed {
        val out = Collector()
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            line.split(Regex("[\\s,;\"'\\[\\]]+")).forEach { tok -> if (tok.isNotEmpty()) out.add(tok) }
        }
        val relays = out.relays()
        return when {
            relays.isEmpty() -> Parsed(skipped = out.skipped, error = "No valid relay URLs (wss:// or ws://) found in this file.")
            relays.size > MAX_RELAYS -> Parsed(error = "This file has more than $MAX_RELAYS relays — refusing to import it.")
            else -> Parsed(relays = relays, relaysWithMarkers = out.markers(), skipped = out.skipped)
        }
    }

    /** Deduplicating, normalising URL accumulator that records how many entries were unusable. */
    private class Collector {
        /** URL-keyed so a relay listed twice with conflicting markers still collapses to one entry (first writer wins). */
        private val map = LinkedHashMap<String, RelayMarker>()
        /**
         * Counts both explicit skip() calls and URLs that fail normalisation; duplicates are not
         * counted.
         */
        var skipped = 0
            private set
        fun skip() { skipped++ }
        fun add(rawUrl: String?, marker: String? = null) {
            val u = normalizeRelayUrl(rawUrl)
            if (u == null) {
                skipped++
                return
            }
            // Duplicates are detected after normalisation, so two spellings that
            // RelayPool.normalize maps to the same string collapse to one entry.
            if (u in map) return
            // A marker of " Write " becomes "write", while "both" becomes null.
            val cleanMarker = marker?.trim()?.lowercase()?.takeIf { it == "read" || it == "write" }
            map[u] = RelayMarker(u, cleanMarker)
        }
        fun relays(): List<String> = map.values.map { it.url }
        fun markers(): List<RelayMarker> = map.values.toList()
    }

    /**
     * Accept only ws:// and wss:// relay URLs (after trimming and dropping a "nostr:" prefix) that have
     * a non-blank host and carry no userinfo (`user:pass@host`), then return [RelayPool]'s normalised
     * form. Returns null for anything invalid.
     */
    fun normalizeRelayUrl(raw: String?): String? {
        val input = raw?.trim()?.removePrefix("nostr:")?.trim().orEmpty()
        if (input.isEmpty()) return null
        // The URI constructor throws on invalid syntax; runCatching maps that to a null result.
        val uri = runCatching { URI(input) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "wss" && scheme != "ws") return null
        if (uri.host.isNullOrBlank()) return null
        if (uri.rawUserInfo != null) return null              // no userinfo — no credentialed endpoints
        // The checks run on the parsed URI, but the string passed on is the trimmed,
        // prefix-stripped input.
        return RelayPool.normalize(input)
    }

    // --- JSON helpers -----------------------------------------------------------------------------

    private val CONTAINER_KEYS = listOf("follows", "following", "contacts", "mutes", "list", "tags", "p")
    private val RELAY_CONTAINER_KEYS = listOf("relays", "relay_list", "r", "relayUrls", "relay_urls")

    /**
     * Used only by the two export functions.
     */
    private val pretty = Json { prettyPrint = true }

    /**
     * Yields null for non-primitives and for JSON null; numbers and booleans come back as their
     * text.
     */
    private fun JsonElement?.contentStr(): String? = (this as? JsonPrimitive)?.contentOrNull

    /**
     * JSON null is excluded explicitly, so a "pubkey": null field reads as absent.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    /**
     * A missing or non-numeric value yields null, which readObject and parseJson treat as having
     * no kind.
     */
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
}
