/*
 * Turns a stored scheduled note into a Nostr event, signs it, publishes it and records the outcome
 * on the note. publishScheduledNoteNow looks the note up in the store and picks a signer: a local
 * vault key if the vault has one for the author, otherwise ensureActiveSigner. It then calls
 * buildUnsignedEventForNote with the signer's pubkey, so the event's author matches its signature.
 * The builder also reads media blob metadata from the same store to fill imeta tags. After
 * publishEvent, the store entry is marked PUBLISHED or FAILED.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import social.tbone.media.BlossomLinkParser
import social.tbone.nostr.Event
import social.tbone.nostr.Nip88
import social.tbone.nostr.UnsignedEvent

class DesktopTPostEngine(
    private val vault: DesktopKeyVault,
    private val store: DesktopStateStore,
) : AutoCloseable {
    companion object {
        /**
         * The lookbehind blocks matches inside words, so "a#b" yields nothing while "#Kotlin"
         * captures "Kotlin". Names run from 1 to 64 characters.
         */
        private val HASHTAG_REGEX = Regex("""(?<![A-Za-z0-9_])#([A-Za-z0-9_]{1,64})""")
    }

    fun buildUnsignedEventForNote(
        note: DesktopScheduledNoteRecord,
        nowSec: Long = System.currentTimeMillis() / 1000,
    ): UnsignedEvent {
        // Build content with extra media links
        val bodyParts = mutableListOf<String>()
        if (note.content.isNotBlank()) bodyParts.add(note.content.trim())
        // URLs already present in the text are not appended again; this is a plain substring check
        // on the untrimmed content.
        val extraMedia = note.mediaUrls.filter { url -> note.content.contains(url).not() }
        if (extraMedia.isNotEmpty()) bodyParts.add(extraMedia.joinToString("\n"))
        val fullContent = bodyParts.joinToString("\n\n").trim()

        val tags = mutableListOf<JsonElement>()

        // Poll tags
        val isPoll = note.pollEnabled && note.pollOptions.size >= 2
        // A poll needs at least two options; with one option the note becomes a plain kind 1 event
        // with no option or polltype tags.
        if (isPoll) {
            note.pollOptions.forEachIndexed { idx, opt ->
                tags.add(JsonArray(listOf(JsonPrimitive("option"), JsonPrimitive("opt_${idx + 1}"), JsonPrimitive(opt))))
            }
            val pollType = if (note.pollMultiple) Nip88.PollType.MULTIPLECHOICE else Nip88.PollType.SINGLECHOICE
            tags.add(JsonArray(listOf(JsonPrimitive("polltype"), JsonPrimitive(pollType.name.lowercase()))))
        }

        // Content warning
        if (note.contentWarning.isNotBlank()) {
            tags.add(JsonArray(listOf(JsonPrimitive("content-warning"), JsonPrimitive(note.contentWarning))))
        }

        // Media tags
        val stateBlobs = store.read().mediaBlobs.associateBy { it.url }
        for (url in note.mediaUrls) {
            val blob = stateBlobs[url]
            val parsed = BlossomLinkParser.parse(url)
            val mediaParts = mutableListOf("imeta", "url $url")
            // Stored blob metadata wins over values parsed from the URL, and each field falls back
            // on its own.
            val mime = blob?.mime ?: parsed?.guessedMime
            if (mime.isNullOrBlank().not()) mediaParts.add("m $mime")
            val sha = blob?.sha256 ?: parsed?.sha256
            if (sha.isNullOrBlank().not()) mediaParts.add("x $sha")
            // Size comes only from the store, and a zero or negative size is left out.
            if (blob != null && blob.sizeBytes > 0) mediaParts.add("size ${blob.sizeBytes}")
            tags.add(JsonArray(mediaParts.map { JsonPrimitive(it) }))
        }

        // Auto-extract hashtags
        val seenTags = linkedSetOf<String>()
        // Tags are lowercased into an insertion-ordered set, so "#Art", "#art" and an extra "ART"
        // give a single t tag.
        for (match in HASHTAG_REGEX.findAll(fullContent)) {
            seenTags += match.groupValues[1].lowercase()
        }
        for (t in note.extraHashtags) {
            if (t.isNotBlank()) seenTags += t.lowercase()
        }
        for (t in seenTags) {
            tags.add(JsonArray(listOf(JsonPrimitive("t"), JsonPrimitive(t))))
        }

        return UnsignedEvent(
            pubkey = note.authorPubkeyHex,
            createdAt = nowSec,
            kind = if (isPoll) 1068 else 1,
            tags = tags,
            content = fullContent,
        )
    }

    suspend fun publishScheduledNoteNow(
        noteId: String,
        nowSec: Long = System.currentTimeMillis() / 1000,
    ): DesktopPublishReport {
        val state = store.read()
        val record = state.scheduledNotes.firstOrNull { it.id == noteId }
            ?: throw IllegalArgumentException("Scheduled note not found: $noteId")

        val signer = if (vault.getPrivateKey(record.authorPubkeyHex) != null) {
            DesktopLocalKeySigner(record.authorPubkeyHex, vault)
        } else {
            ensureActiveSigner()
        }
        // The event is authored by whichever key actually signs it
        val unsigned = buildUnsignedEventForNote(record.copy(authorPubkeyHex = signer.pubkey), nowSec)
        // A signing failure throws here, before anything is published or the note's status
        // changes.
        val signed = signer.signEvent(unsigned).getOrThrow()
        val report = publishEvent(signed, state)

        store.update { s ->
            s.copy(
                scheduledNotes = s.scheduledNotes.map { note ->
                    if (note.id == noteId) {
                        // Only the note with the matching id changes; all other notes pass through
                        // as they are.
                        if (report.succeeded) {
                            note.copy(status = "PUBLISHED", publishedEventId = signed.id, lastError = null)
                        } else {
                            // For example, two rejections and one failure give "No relay accepted
                            // (2 rejected, 1 failed)".
                            note.copy(
                                status = "FAILED",
                                lastError = "No relay accepted (${report.rejectedRelays.size} rejected, ${report.failedRelays.size} failed)",
                            )
                        }
                    } else note
                },
            )
        }

        return report
    }

}
