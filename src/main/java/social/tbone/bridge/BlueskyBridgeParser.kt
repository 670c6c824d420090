/*
 * Builds one FacebookProfileData from a Bluesky profile response and an author-feed response.
 * Profile fields are read first; then each feed item becomes either a top-level post, indexed by
 * its AT URI, or a self-reply, grouped under its root post's URI. After the loop, each top-level
 * post gets at most one of its self-replies as a pinned comment, and the posts are sorted newest
 * first. The helpers below keep no state between calls, and parse keeps its maps local, so
 * repeated calls do not affect each other.
 */
package social.tbone.bridge

import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Parses Bluesky (AT Protocol) public API responses into the in-app [FacebookProfileData] model
 * used by the bridge pipeline.
 *
 * ## Pinned / self-thread heuristic
 * 1. Read the author feed, including self-thread replies.
 * 2. For each top-level post (no reply reference), collect the self-replies in its thread.
 * 3. The earliest self-reply that has attached URLs (facets or embeds) is chosen,
 *    otherwise the earliest self-reply.
 * 4. That reply is promoted to [FacebookPinnedCommentData] and displayed as the
 *    "pinned" card. `isExplicitlyPinned = true`.
 *
 * This is a heuristic approximation.
 */
object BlueskyBridgeParser {

    /**
     * Only parseToJsonElement is used, so isLenient is the setting that matters here: it lets the
     * parser accept loosely formed JSON such as unquoted strings.
     */
    private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Parses a profile JSON and feed JSON into a [FacebookProfileData].
     *
     * @param profileJson  JSON from `app.bsky.actor.getProfile`
     * @param feedJson     JSON from `app.bsky.feed.getAuthorFeed`
     * @param canonicalUrl  Fallback URL for the profile and for posts without a permalink.
     */
    fun parse(
        profileJson: String,
        feedJson: String,
        canonicalUrl: String,
    ): FacebookProfileData {
        // Malformed JSON throws from parseToJsonElement, and a root that is not an object throws
        // from jsonObject; parse catches neither.
        val profileRoot = lenientJson.parseToJsonElement(profileJson).jsonObject
        val did = profileRoot.str("did")?.trim().orEmpty()
        val handle = profileRoot.str("handle")?.trim().orEmpty()
        // Fallback chain: a displayName of only spaces trims to empty, so the handle is used, and
        // "Bluesky User" is used only when the handle is also empty.
        val displayName = profileRoot.str("displayName")?.trim()?.takeIf { it.isNotEmpty() }
            ?: handle.takeIf { it.isNotEmpty() } ?: "Bluesky User"
        val bio = profileRoot.str("description")?.trim().orEmpty()
        // The "http" prefix check also admits "https" values and drops anything else, such as blob
        // references.
        val avatarUrl = profileRoot.str("avatar")?.takeIf { it.startsWith("http") }
        val bannerUrl = profileRoot.str("banner")?.takeIf { it.startsWith("http") }

        val feedRoot = lenientJson.parseToJsonElement(feedJson).jsonObject
        // A missing or non-array "feed" gives an empty list, so the result has profile fields but
        // no posts.
        val feedArr: JsonArray = feedRoot["feed"] as? JsonArray ?: JsonArray(emptyList())

        // Index top-level posts by AT URI
        val topLevelByUri = mutableMapOf<String, FacebookPostData>()
        // Ordered collection of self-thread replies keyed on the root post's AT URI
        val selfReplies = mutableMapOf<String, MutableList<ParsedSelfReply>>()

        for (item in feedArr) {
            val itemObj = item as? JsonObject ?: continue
            // Skip reposts
            // Any item carrying a reason object is skipped, whatever kind of reason it is.
            if (itemObj["reason"] is JsonObject) continue

            val post = itemObj["post"] as? JsonObject ?: continue
            val authorObj = post["author"] as? JsonObject ?: continue
            val authorDid = authorObj.str("did").orEmpty()
            // The author filter applies only when both DIDs are known; if either is blank, the
            // item is kept.
            if (did.isNotBlank() && authorDid.isNotBlank() && authorDid != did) continue

            val uri = post.str("uri") ?: continue
            val record = post["record"] as? JsonObject ?: continue
            // Items without a parseable createdAt are dropped, whether they are posts or replies.
            val createdAtSec = parseIsoSeconds(record.str("createdAt")) ?: continue
            // The rkey is the last path segment of the AT URI, so a URI ending in
            // "/app.bsky.feed.post/3abc" gives "3abc".
            val rkey = uri.substringAfterLast('/')
            val handleFromPost = authorObj.str("handle")?.takeIf { it.isNotBlank() } ?: handle
            val canonicalPostUrl = if (handleFromPost.isNotBlank() && rkey.isNotBlank()) {
                "https://bsky.app/profile/$handleFromPost/post/$rkey"
            } else {
                canonicalUrl
            }

            val text = record.str("text").orEmpty()
            val facetLinks = extractFacetUrls(record["facets"] as? JsonArray)
            // Bluesky truncates long URLs in text with "..." but stores the full URL in facets
            val expandedText = expandTruncatedLinks(text, facetLinks)

            // Embed data is read from the hydrated post view, not from the record, so it already
            // carries resolved image and link URLs.
            val embedData = extractEmbedInfo(post["embed"] as? JsonObject)

            // Determine if this is a self-thread reply to this DID
            val reply = itemObj["reply"] as? JsonObject
            val recordReply = record["reply"] as? JsonObject

            // A post counts as top-level only when both the feed item's reply view and the
            // record's own reply reference are absent.
            if (reply == null && recordReply == null) {
                // Top-level post
                val unshownFacetLinks = facetLinks.filter { link ->
                    !expandedText.contains(link, ignoreCase = true) && link != embedData.linkUrl
                }
                // Append facet links that are neither visible in the text nor used as the link card
                val body = buildString {
                    append(expandedText.trim())
                    if (unshownFacetLinks.isNotEmpty()) {
                        // The blank-line separator is written only when the post text is not
                        // empty, so a link-only post starts directly with its links.
                        if (isNotEmpty()) append("\n\n")
                        append(unshownFacetLinks.joinToString("\n"))
                    }
                }.trim()

                // Scope falls back to the handle when the DID is blank, so the same post would get
                // a different fingerprint depending on which identifier was available.
                val fingerprint = computeFingerprint("bsky", did.ifBlank { handle }, rkey)
                val entry = FacebookPostData(
                    fingerprint = fingerprint,
                    postId = rkey,
                    createdAtSec = createdAtSec,
                    text = body,
                    sharedStoryActorName = embedData.quotedAuthor,
                    sharedStoryMessage = embedData.quotedText,
                    linkTitle = embedData.linkTitle,
                    linkUrl = embedData.linkUrl,
                    permalinkUrl = canonicalPostUrl,
                    imageUrls = embedData.imageUrls,
                )
                // Posts that fail hasPublishableContent are never indexed, so any self-replies
                // grouped under their URI are ignored later.
                if (entry.hasPublishableContent) {
                    topLevelByUri[uri] = entry
                }
            } else {
                // Self-reply — only capture if root post is by same DID and parent is also same DID
                val root = reply?.get("root") as? JsonObject
                val parent = reply?.get("parent") as? JsonObject
                val rootAuthorDid = root?.let { (it["author"] as? JsonObject)?.str("did") }
                val parentAuthorDid = parent?.let { (it["author"] as? JsonObject)?.str("did") }
                // The root URI comes from the hydrated reply view first, then from the record's
                // reply reference when the view is missing.
                val rootUri = root?.str("uri") ?: (recordReply?.get("root") as? JsonObject)?.str("uri")

                val isSelfReply = !rootUri.isNullOrBlank() &&
                    (did.isBlank() || rootAuthorDid == did || rootUri.startsWith("at://$did/")) &&
                    (did.isBlank() || parentAuthorDid == null || parentAuthorDid == did)

                if (isSelfReply) {
                    // The set removes a link that appears both as a facet and as the embed's link
                    // card, keeping insertion order.
                    val replyLinks = buildSet {
                        addAll(facetLinks)
                        embedData.linkUrl?.let { add(it) }
                    }
                    // Replies are appended in feed order, which need not be chronological; they
                    // are sorted by time when attached.
                    selfReplies.getOrPut(rootUri) { mutableListOf() }.add(
                        ParsedSelfReply(
                            rkey = rkey,
                            createdAtSec = createdAtSec,
                            text = expandedText.trim(),
                            urls = replyLinks.toList(),
                            imageUrls = embedData.imageUrls,
                        )
                    )
                }
            }
        }

        // Build final post list with pinned comments
        val posts = topLevelByUri.map { (topUri, post) ->
            val annotations = selfReplies[topUri].orEmpty().sortedBy { it.createdAtSec }
            // Prefer the earliest self-reply that carries links, otherwise the earliest one.
            val pinned = annotations.firstOrNull { it.urls.isNotEmpty() }
                ?: annotations.firstOrNull()
            // Example: self-replies at 100 s with no links and at 200 s with a link; the 200 s one
            // is pinned. sortedBy is stable, so replies with equal timestamps keep feed order.
            if (pinned != null) {
                // The distinct "bsky-reply" prefix keeps a reply's fingerprint apart from a post
                // fingerprint even if the rkeys were equal.
                val fp = computeFingerprint("bsky-reply", did.ifBlank { handle }, pinned.rkey)
                val pinnedComment = FacebookPinnedCommentData(
                    fingerprint = fp,
                    commentId = pinned.rkey,
                    authorName = displayName,
                    authorId = did.takeIf { it.isNotBlank() },
                    createdAtSec = pinned.createdAtSec,
                    text = pinned.text,
                    extractedUrls = pinned.urls,
                    imageUrls = pinned.imageUrls,
                    isExplicitlyPinned = true,
                )
                // If the chosen reply is not publishable, the post is kept without a pinned
                // comment; no other reply is tried.
                if (pinnedComment.hasPublishableContent) {
                    post.copy(pinnedComment = pinnedComment)
                } else {
                    post
                }
            } else {
                post
            }
        }.sortedByDescending { it.createdAtSec }

        // The profile URL prefers the handle; the caller's canonicalUrl is used only when the
        // handle is blank.
        val resolvedCanonical = if (handle.isNotBlank()) {
            "https://bsky.app/profile/$handle"
        } else {
            canonicalUrl
        }

        return FacebookProfileData(
            canonicalUrl = resolvedCanonical,
            pageId = did.takeIf { it.isNotBlank() },
            name = displayName,
            bio = bio,
            avatarUrl = avatarUrl,
            bannerUrl = bannerUrl,
            posts = posts,
        )
    }

    // ── Embed parsing ─────────────────────────────────────────────────────────

    private data class EmbedInfo(
        val imageUrls: List<String> = emptyList(),
        val linkTitle: String? = null,
        val linkUrl: String? = null,
        val quotedAuthor: String? = null,
        val quotedText: String? = null,
    )

    /**
     * The local functions write into the shared variables above, so for recordWithMedia later
     * calls can overwrite or add to what earlier ones set.
     */
    private fun extractEmbedInfo(embed: JsonObject?): EmbedInfo {
        embed ?: return EmbedInfo()
        val images = linkedSetOf<String>()
        var linkTitle: String? = null
        var linkUrl: String? = null
        var quotedAuthor: String? = null
        var quotedText: String? = null

        fun parseImagesView(obj: JsonObject?) {
            val arr = obj?.get("images") as? JsonArray ?: return
            for (img in arr) {
                val iObj = img as? JsonObject ?: continue
                // The fullsize URL is preferred over the thumbnail; the linked set drops repeated
                // URLs.
                val url = iObj.str("fullsize") ?: iObj.str("thumb")
                if (!url.isNullOrBlank() && url.startsWith("http")) images.add(url)
            }
        }

        fun parseExternalView(obj: JsonObject?) {
            val ext = obj?.get("external") as? JsonObject ?: return
            linkUrl = ext.str("uri")?.takeIf { it.startsWith("http") }
            linkTitle = ext.str("title")?.trim()?.takeIf { it.isNotEmpty() }
            // The link card's thumbnail is used only when no images were collected earlier, so
            // real images take priority in recordWithMedia.
            if (images.isEmpty()) {
                ext.str("thumb")?.takeIf { it.startsWith("http") }?.let { images.add(it) }
            }
        }

        fun parseRecordView(obj: JsonObject?) {
            val record = obj?.get("record") as? JsonObject ?: return
            // recordViewRecord format
            val nestedRecord = record["record"] as? JsonObject ?: record
            quotedAuthor = (nestedRecord["author"] as? JsonObject)?.str("displayName")?.takeIf { it.isNotBlank() }
                ?: (nestedRecord["author"] as? JsonObject)?.str("handle")?.takeIf { it.isNotBlank() }
            val value = nestedRecord["value"] as? JsonObject
            quotedText = value?.str("text")?.trim()?.takeIf { it.isNotEmpty() }
        }

        /**
         * The escaped "\$type" is the literal JSON key "$type", not a Kotlin template; an unknown
         * or missing type yields an empty EmbedInfo.
         */
        val type = embed.str("\$type").orEmpty()
        when (type) {
            "app.bsky.embed.images#view" -> parseImagesView(embed)
            "app.bsky.embed.external#view" -> parseExternalView(embed)
            "app.bsky.embed.record#view" -> parseRecordView(embed)
            "app.bsky.embed.recordWithMedia#view" -> {
                // Media is passed to both image and external parsing because only one of its
                // "images" or "external" keys is expected, and each function returns early when
                // its key is absent.
                parseRecordView(embed)
                parseImagesView(embed["media"] as? JsonObject)
                parseExternalView(embed["media"] as? JsonObject)
            }
            "app.bsky.embed.video#view" -> {
                // Video: use thumbnail as image
                embed.str("thumbnail")?.takeIf { it.startsWith("http") }?.let { images.add(it) }
            }
            else -> Unit
        }
        return EmbedInfo(
            imageUrls = images.toList(),
            linkTitle = linkTitle,
            linkUrl = linkUrl,
            quotedAuthor = quotedAuthor,
            quotedText = quotedText,
        )
    }

    // ── Facet link extraction ─────────────────────────────────────────────────

    private fun extractFacetUrls(facets: JsonArray?): List<String> {
        facets ?: return emptyList()
        // The linked set removes duplicate facet links while keeping their order in the text.
        val urls = linkedSetOf<String>()
        for (facet in facets) {
            val fObj = facet as? JsonObject ?: continue
            val features = fObj["features"] as? JsonArray ?: continue
            for (feat in features) {
                val featObj = feat as? JsonObject ?: continue
                // Only link features are taken; other facet features in the same facet are
                // skipped.
                if (featObj.str("\$type") == "app.bsky.richtext.facet#link") {
                    featObj.str("uri")?.takeIf { it.startsWith("http") }?.let { urls.add(it) }
                }
            }
        }
        return urls.toList()
    }

    /**
     * Bluesky truncates long URLs in post text with "..." but stores
     * the full URL in the facet. This restores them by matching the
     * visible prefix against the facet URI.
     */
    private fun expandTruncatedLinks(text: String, facetUrls: List<String>): String {
        // Text without "..." or a post without facet links needs no expansion and is returned
        // unchanged.
        if (facetUrls.isEmpty() || !text.contains("...")) return text
        var result = text
        for (url in facetUrls) {
            // Visible portion Bluesky renders: displayed URL = protocol-stripped prefix of the full URL
            val stripped = url.removePrefix("https://").removePrefix("http://").removePrefix("www.")
            // The first 18 chars are used as the displayed prefix
            val displayed = stripped.take(18)
            if (displayed.length >= 10) {
                // Match the displayed prefix followed by any non-space chars and "..."
                val truncPattern = Regex(Regex.escape(displayed) + "[^\\s]*\\.\\.\\.")
                // Only the first match is replaced, so each facet URL expands at most one
                // truncated occurrence.
                result = truncPattern.replaceFirst(result, Regex.escapeReplacement(url))
            }
        }
        return result
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun parseIsoSeconds(iso: String?): Long? {
        // Null or blank input returns null, which makes the caller skip the feed item.
        if (iso.isNullOrBlank()) return null
        return runCatching {
            // runCatching turns any string Instant.parse rejects into null instead of an
            // exception.
            Instant.parse(iso.trim()).epochSecond
        }.getOrNull()
    }

    private fun computeFingerprint(prefix: String, scope: String, id: String): String {
        val input = "$prefix|${scope.lowercase()}|$id"
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex characters, so the 32-character result is the first 16 bytes
        // of the SHA-256 digest.
        return bytes.joinToString("") { "%02x".format(it) }.take(32)
    }

    // ── JSON helper ───────────────────────────────────────────────────────────

    private fun JsonObject.str(key: String): String? {
        // A missing key or a non-primitive value such as an object or array returns null.
        val el = this[key] as? JsonPrimitive ?: return null
        // Numbers, booleans and JSON null are primitives but not strings, so they also return
        // null.
        return if (el.isString) el.contentOrNull else null
    }

    // ── Internal model ────────────────────────────────────────────────────────

    private data class ParsedSelfReply(
        val rkey: String,
        val createdAtSec: Long,
        val text: String,
        val urls: List<String>,
        val imageUrls: List<String>,
    )
}
