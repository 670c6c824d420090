/*
 * Turns one fetched post into an unsigned kind-1 note: its text, shared story and link, the
 * pinned comment, the uploaded images with imeta tags, and the source link when asked.
 */
package social.tbone.bridge

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import social.tbone.nostr.UnsignedEvent

/**
 * Builds the unsigned kind-1 event for one bridged post by collecting content blocks in a fixed
 * order and joining them with blank lines. The order is: the trimmed post text; the shared story
 * as "actor: message"; the link with its title, unless an earlier block already contains the URL;
 * the pinned comment text plus any URLs it does not already contain; the image URLs; then an
 * optional "Source:" line. Each uploaded media item also gets an imeta tag carrying its url, mime
 * type, sha256 and size.
 */
object FacebookBridgeNoteBuilder {
    private fun tag(vararg values: String): JsonElement = JsonArray(values.map { JsonPrimitive(it) })

    fun buildNote(
        authorPubkeyHex: String,
        post: FacebookPostData,
        media: List<UploadedBridgeMedia>,
        includeSourceLink: Boolean,
        nowSec: Long,
    ): UnsignedEvent {
        val parts = mutableListOf<String>()
        post.text.trim().takeIf { it.isNotEmpty() }?.let(parts::add)
        post.sharedStoryMessage?.trim()?.takeIf { it.isNotEmpty() }?.let { message ->
            parts += listOfNotNull(post.sharedStoryActorName?.trim()?.takeIf { it.isNotEmpty() }, message).joinToString(": ")
        }
        post.linkUrl?.takeIf { it.isNotBlank() && parts.none { p -> p.contains(it) } }?.let { url ->
            parts += listOfNotNull(post.linkTitle?.takeIf { it.isNotBlank() }, url).joinToString("\n")
        }
        post.pinnedComment?.let { comment ->
            val extra = (listOf(comment.text.trim()) + comment.extractedUrls.filter { u -> !comment.text.contains(u) })
                .filter { it.isNotEmpty() }
            // A comment with blank text and no extra URLs adds nothing. A comment whose text is
            // blank but that has URLs adds only those URLs.
            if (extra.isNotEmpty()) parts += extra.joinToString("\n")
        }
        // Without uploaded copies the note links the source images directly.
        val imageUrls = media.map { it.url }.ifEmpty { post.imageUrls }
        if (imageUrls.isNotEmpty()) parts += imageUrls.joinToString("\n")
        if (includeSourceLink && !post.permalinkUrl.isNullOrBlank()) parts += "Source: ${post.permalinkUrl}"

        // Only uploaded media get imeta tags. Source image URLs used as a fallback get none.
        val tags = media.map { tag("imeta", "url ${it.url}", "m ${it.mime}", "x ${it.sha256}", "size ${it.sizeBytes}") }
        return UnsignedEvent(
            pubkey = authorPubkeyHex,
            createdAt = nowSec,
            kind = 1,
            tags = tags,
            content = parts.joinToString("\n\n").trim(),
        )
    }
}
