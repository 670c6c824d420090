/*
 * Turns Facebook HTML pages into FacebookProfileData and pinned-comment data without a DOM.
 * Regexes pick out meta tags, the title and application/json script blocks, and a brace-counting
 * scanner cuts the props object out of page-plugin markup. Parsed JSON trees are walked
 * recursively by forEachJsonObject, and stringField and longField read values, returning null for
 * missing or mistyped ones instead of throwing. Posts and comments are keyed by truncated SHA-256
 * fingerprints scoped to a page id or canonical URL, so merge can combine plugin, desktop and
 * permalink results without duplicates. Mutable state lives only inside single calls.
 */
package social.tbone.bridge

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Every field is an immutable Json configuration, marker or compiled Regex, so the public
 * functions share no state between calls and can be called in any order.
 */
object FacebookHtmlParser {
    /**
     * The quotes are part of the marker, so it matches the module name only where it appears as a
     * JSON string literal in the page source.
     */
    private const val PAGE_PLUGIN_MARKER = "\"PagePluginV2.react\""

    /**
     * Every parse goes through parseToJsonElement inside runCatching, so malformed JSON produces
     * null and the caller skips that input instead of failing.
     */
    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * The non-greedy group stops each match at the first closing script tag, and DOT_MATCHES_ALL
     * lets the captured body span several lines.
     */
    private val SCRIPT_JSON_REGEX = Regex(
        """<script\b[^>]*type\s*=\s*["']application/json["'][^>]*>(.*?)</script>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    /**
     * Matches only the opening tag text; its attributes are read separately by ATTR_REGEX in
     * extractMetaTags.
     */
    private val META_TAG_REGEX = Regex("""<meta\b[^>]*>""", RegexOption.IGNORE_CASE)
    private val TITLE_REGEX = Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Group 1 is the attribute name, group 2 a double-quoted value and group 3 a single-quoted
     * value; unquoted attribute values do not match and are ignored.
     */
    private val ATTR_REGEX = Regex("""([a-zA-Z0-9_:-]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    fun parsePagePluginHtml(html: String, canonicalUrl: String): FacebookProfileData? {
        // Takes the first marker, then the first "props": after it, then the balanced object that
        // follows; any miss returns null, so the page counts as unparseable.
        val propsJson = extractJsonObjectAfterMarker(
            source = html,
            marker = PAGE_PLUGIN_MARKER,
            keyPrefix = "\"props\":",
        ) ?: return null

        // Props that are malformed or are not a JSON object also reject the page.
        val root = runCatching { lenientJson.parseToJsonElement(propsJson).jsonObject }.getOrNull() ?: return null

        // A missing or blank pageName is the only field that rejects the page; every other field
        // degrades to null or empty.
        val pageName = root.stringField("pageName")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val pageId = root.stringField("pageID")?.trim()?.takeIf { it.isNotEmpty() }
        // A missing description becomes an empty string, never null.
        val bio = root.stringField("pageDescription")?.trim().orEmpty()
        // Avatar and banner are kept only when they look absolute; any value not starting with
        // "http" becomes null.
        val avatarUrl = root.stringField("profilePicURL")?.takeIf { it.startsWith("http") }
        val bannerUrl = root.stringField("coverPhotoURL")?.takeIf { it.startsWith("http") }

        // Posts are built in feed order, then duplicates are dropped with the first one per
        // fingerprint kept, and the result is sorted newest first by createdAtSec.
        val posts = buildList {
            // A missing or non-array timelinePosts simply yields no posts.
            val timelinePosts = root["timelinePosts"] as? JsonArray ?: JsonArray(emptyList())
            for (elem in timelinePosts) {
                val obj = elem as? JsonObject ?: continue
                // Entries without a numeric createdTime are skipped, because the timestamp is part
                // of the fingerprint key.
                val createdTime = obj.longField("createdTime") ?: continue
                val message = obj.stringField("message")?.trim().orEmpty()
                val linkTitle = obj.stringField("linkTitle")?.trim()?.takeIf { it.isNotEmpty() }
                val linkDomain = obj.stringField("linkDomain")?.trim()?.takeIf { it.isNotEmpty() }
                val attached = obj["attachedStory"] as? JsonObject
                val sharedAuthor = attached?.stringField("actorName")?.trim()?.takeIf { it.isNotEmpty() }
                val sharedText = attached?.stringField("message")?.trim()?.takeIf { it.isNotEmpty() }

                // A linked set keeps the first-seen order of image URLs and drops repeats.
                val images = linkedSetOf<String>()
                val album = obj["albumPhotoURLs"] as? JsonArray
                // A non-empty album wins over the single photoURL, and the attached story's photo
                // is consulted only when neither produced any image.
                if (album != null && album.isNotEmpty()) {
                    album.forEach { u ->
                        val url = (u as? JsonPrimitive)?.contentOrNull?.trim()
                        if (!url.isNullOrEmpty() && url.startsWith("http")) {
                            images.add(url)
                        }
                    }
                } else {
                    obj.stringField("photoURL")?.trim()?.takeIf { it.startsWith("http") }?.let(images::add)
                }
                if (images.isEmpty() && attached != null) {
                    attached.stringField("photoURL")?.trim()?.takeIf { it.startsWith("http") }?.let(images::add)
                }

                // The plugin gives no post id, so the fingerprint falls back to time, image count
                // and text, scoped to pageId or else canonicalUrl.
                val fingerprintScope = pageId ?: canonicalUrl
                // For a pure share with an empty message, the shared story text feeds the
                // fingerprint, while the stored text below stays empty.
                val text = message.ifBlank { sharedText.orEmpty() }
                val fingerprint = computePostFingerprint(
                    scope = fingerprintScope,
                    postId = null,
                    createdAtSec = createdTime,
                    text = text,
                    imageCount = images.size,
                )

                // Plugin posts carry no link of their own, so permalinkUrl is the page URL; merge
                // later prefers a real post permalink from another source.
                val post = FacebookPostData(
                    fingerprint = fingerprint,
                    postId = null,
                    createdAtSec = createdTime,
                    text = message,
                    sharedStoryActorName = sharedAuthor,
                    sharedStoryMessage = sharedText,
                    linkTitle = linkTitle,
                    linkDomain = linkDomain,
                    permalinkUrl = canonicalUrl,
                    imageUrls = images.toList(),
                )
                // Only posts that the data class reports as publishable are kept.
                if (post.hasPublishableContent) add(post)
            }
        }.distinctBy { it.fingerprint }
            .sortedByDescending { it.createdAtSec }

        return FacebookProfileData(
            canonicalUrl = canonicalUrl,
            pageId = pageId,
            name = pageName,
            bio = bio,
            avatarUrl = avatarUrl,
            bannerUrl = bannerUrl,
            posts = posts,
        )
    }

    /**
     * Works in two passes: first it scans every JSON script block for header fields, bio and story
     * nodes, then, once the page name is known, it turns the collected story nodes into posts.
     * Returns null when the title or the final name looks like a login wall or an error page.
     */
    fun parseDesktopProfileHtml(html: String, canonicalUrl: String): FacebookProfileData? {
        val meta = extractMetaTags(html)
        // og:title wins over the title tag; meta values are already unescaped by extractMetaTags,
        // while the title text is unescaped here.
        val rawTitle = meta["og:title"] ?: TITLE_REGEX.find(html)?.groupValues?.getOrNull(1)?.let { unescapeHtml(it) }?.trim()
        // A login-wall title means the page content is not real profile data, so parsing stops
        // before any JSON is read.
        if (rawTitle != null && isLoginWallTitle(rawTitle)) return null

        // These values are filled from JSON below: later header blocks overwrite name and pageId,
        // while avatar and banner keep the first non-null value, with og:image counting as first.
        var pageId: String? = null
        var name: String? = rawTitle?.cleanFacebookTitle()
        var avatarUrl: String? = meta["og:image"]?.takeIf { it.startsWith("http") }
        var bannerUrl: String? = null
        var bio: String? = null
        val postsByFingerprint = linkedMapOf<String, FacebookPostData>()
        // Story nodes are held back because turning them into posts needs pageId and the resolved
        // name, which a later script block may still supply.
        val storyNodes = mutableListOf<JsonObject>()

        for (match in SCRIPT_JSON_REGEX.findAll(html)) {
            val rawJson = match.groupValues[1].trim()
            if (rawJson.isEmpty()) continue
            // Blocks that fail to parse are skipped, not fatal.
            val root = runCatching { lenientJson.parseToJsonElement(rawJson) }.getOrNull() ?: continue

            // The visitor runs on every nested object of the block, so header, bio and feed data
            // are found at any depth.
            root.forEachJsonObject { obj ->
                val profileHeader = obj["profile_header_renderer"] as? JsonObject
                val headerUser = profileHeader?.get("user") as? JsonObject
                if (headerUser != null) {
                    // Only non-empty values overwrite, so a later header without a name keeps the
                    // earlier one.
                    headerUser.stringField("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { name = it }
                    headerUser.stringField("id")?.trim()?.takeIf { it.isNotEmpty() }?.let { pageId = it }
                    // Falls back from profilePicLarge to profilePicMedium, and only when og:image
                    // gave no usable avatar.
                    if (avatarUrl == null) {
                        avatarUrl = ((headerUser["profilePicLarge"] as? JsonObject)?.stringField("uri")
                            ?: (headerUser["profilePicMedium"] as? JsonObject)?.stringField("uri"))
                            ?.takeIf { it.startsWith("http") }
                    }
                    if (bannerUrl == null) {
                        bannerUrl = (headerUser["cover_photo"] as? JsonObject)
                            ?.get("photo")
                            ?.let { it as? JsonObject }
                            ?.get("image")
                            ?.let { it as? JsonObject }
                            ?.stringField("uri")
                            ?.takeIf { it.startsWith("http") }
                    }
                }

                // Once a non-blank bio is found it is kept; candidates are tried in the order
                // delegate page description, own description, status text.
                if (bio.isNullOrBlank()) {
                    val delegate = obj["delegate_page"] as? JsonObject
                    val candidate = (delegate?.get("best_description")?.let { it as? JsonObject }?.stringField("text")
                        ?: obj["best_description"]?.let { it as? JsonObject }?.stringField("text")
                        ?: obj["profile_status_text"]?.let { it as? JsonObject }?.stringField("text"))
                        ?.trim()
                    if (!candidate.isNullOrEmpty()) {
                        bio = candidate
                    }
                }

                val feedUnits = obj["timeline_list_feed_units"] as? JsonObject
                // The labelled return ends only this visit; forEachJsonObject still descends into
                // this object's children afterwards.
                val edges = feedUnits?.get("edges") as? JsonArray ?: return@forEachJsonObject
                for (edgeElem in edges) {
                    val node = (edgeElem as? JsonObject)?.get("node") as? JsonObject ?: continue
                    storyNodes.add(node)
                }
            }
        }

        // With no JSON bio, the og:description text is trimmed of its leading name and counter
        // phrases.
        if (bio.isNullOrBlank()) {
            val ogDesc = meta["og:description"]?.trim().orEmpty()
            bio = extractBioFromOgDescription(ogDesc, name)
        }

        // The name is checked again because JSON or og:title may still carry login-wall text; no
        // usable name rejects the whole page.
        val resolvedName = name?.trim()?.takeIf { it.isNotEmpty() && !isLoginWallTitle(it) } ?: return null

        for (node in storyNodes) {
            val scope = pageId ?: canonicalUrl
            val parsed = extractStoryNode(
                node = node,
                scope = scope,
                canonicalUrl = canonicalUrl,
                pageId = pageId,
                pageName = resolvedName,
            ) ?: continue
            if (parsed.hasPublishableContent) {
                // The first story with a given fingerprint wins; later duplicates from other
                // script blocks are ignored.
                postsByFingerprint.putIfAbsent(parsed.fingerprint, parsed)
            }
        }

        return FacebookProfileData(
            canonicalUrl = canonicalUrl,
            pageId = pageId,
            name = resolvedName,
            bio = bio.trim(),
            avatarUrl = avatarUrl,
            bannerUrl = bannerUrl,
            posts = postsByFingerprint.values.sortedByDescending { it.createdAtSec },
        )
    }

    /**
     * Scans every JSON block of a post permalink page for top-level comments by the page itself
     * and picks one with selectBestPinnedAuthorComment; returns null when none qualify.
     */
    fun parsePostPermalinkForPinnedComment(
        html: String,
        pageId: String?,
        pageName: String,
        canonicalUrl: String,
    ): FacebookPinnedCommentData? {
        val candidates = mutableListOf<FacebookPinnedCommentData>()
        for (match in SCRIPT_JSON_REGEX.findAll(html)) {
            val rawJson = match.groupValues[1].trim()
            // A cheap case-insensitive substring test skips blocks that cannot hold a comment
            // author before paying for a full parse.
            if (rawJson.isEmpty() || !rawJson.contains("author", ignoreCase = true)) continue
            val root = runCatching { lenientJson.parseToJsonElement(rawJson) }.getOrNull() ?: continue
            collectSameAuthorComments(
                root = root,
                pageId = pageId,
                pageName = pageName,
                canonicalUrl = canonicalUrl,
                scope = pageId ?: canonicalUrl,
                out = candidates,
            )
        }
        return selectBestPinnedAuthorComment(candidates)
    }

    /**
     * Combines two parses of the same profile, with primary winning on conflicts; a null secondary
     * returns primary unchanged.
     */
    fun merge(primary: FacebookProfileData, secondary: FacebookProfileData?): FacebookProfileData {
        val other = secondary ?: return primary
        val postsByFingerprint = linkedMapOf<String, FacebookPostData>()

        for (post in primary.posts) {
            postsByFingerprint[post.fingerprint] = post
        }
        for (post in other.posts) {
            // Each secondary post is compared with every post collected so far, by fingerprint or
            // by postsRepresentSameStory, so matches still work when the two sources built
            // different fingerprints.
            val existingKey = postsByFingerprint.entries.firstOrNull { (_, existing) ->
                existing.fingerprint == post.fingerprint || postsRepresentSameStory(existing, post)
            }?.key

            if (existingKey != null) {
                val existing = postsByFingerprint[existingKey]!!
                // Prefers whichever link looks like a real post permalink, checking the existing
                // post first; for example, a plugin post holding the page URL merged with a
                // desktop post holding a /posts/ link takes the /posts/ link.
                val mergedPermalink = when {
                    isPostPermalink(existing.permalinkUrl, primary.canonicalUrl) -> existing.permalinkUrl
                    isPostPermalink(post.permalinkUrl, primary.canonicalUrl) -> post.permalinkUrl
                    else -> existing.permalinkUrl ?: post.permalinkUrl
                }
                // Text, images and time stay as in the existing post; only a missing postId or
                // pinnedComment is filled from the match.
                postsByFingerprint[existingKey] = existing.copy(
                    postId = existing.postId ?: post.postId,
                    permalinkUrl = mergedPermalink,
                    pinnedComment = existing.pinnedComment ?: post.pinnedComment,
                )
            } else {
                // Secondary posts with no match are added under their own fingerprint.
                postsByFingerprint[post.fingerprint] = post
            }
        }

        // Name and bio come from primary unless blank; pageId and banner from primary unless null.
        return FacebookProfileData(
            canonicalUrl = primary.canonicalUrl,
            pageId = primary.pageId ?: other.pageId,
            name = primary.name.ifBlank { other.name },
            bio = primary.bio.ifBlank { other.bio },
            avatarUrl = other.avatarUrl?.takeIf { it.isNotBlank() && isHigherResAvatar(it, primary.avatarUrl) }
                ?: primary.avatarUrl?.takeIf { it.isNotBlank() } ?: other.avatarUrl,
            bannerUrl = primary.bannerUrl ?: other.bannerUrl,
            posts = postsByFingerprint.values.sortedByDescending { it.createdAtSec },
        )
    }

    /**
     * Returns the first 32 hex characters of a SHA-256 digest over a key that starts with the
     * trimmed, lowercased scope.
     */
    fun computePostFingerprint(
        scope: String,
        postId: String?,
        createdAtSec: Long,
        text: String,
        imageCount: Int,
    ): String {
        val normalizedScope = scope.trim().lowercase()
        val raw = when {
            // Only an all-digit postId gives an id-based key, which ignores time and text; for
            // example, scope " ABC " and postId "456" hash "abc|id:456". Any other id falls back
            // to time, image count and the first 120 normalized characters of the text.
            !postId.isNullOrBlank() && postId.all { it.isDigit() } -> "$normalizedScope|id:$postId"
            else -> {
                val textKey = normalizeForKey(text).take(120)
                "$normalizedScope|t:$createdAtSec|m:$imageCount|x:$textKey"
            }
        }
        // toByteArray encodes the key as UTF-8.
        val hash = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters, which are cut to 32.
        return hash.joinToString("") { "%02x".format(it) }.take(32)
    }

    /**
     * Any non-blank comment id is used as the key after trimming, with no digit check; otherwise
     * the key joins the first 160 normalized characters of the text with the lowercased URLs, the
     * URL part capped at 200 characters.
     */
    fun computeCommentFingerprint(
        scope: String,
        commentId: String?,
        text: String,
        urls: List<String>,
    ): String {
        val normalizedScope = scope.trim().lowercase()
        val raw = when {
            !commentId.isNullOrBlank() -> "$normalizedScope|cid:${commentId.trim()}"
            else -> {
                val textKey = normalizeForKey(text).take(160)
                val urlKey = urls.joinToString("|") { it.trim().lowercase() }.take(200)
                "$normalizedScope|cx:$textKey|cu:$urlKey"
            }
        }
        val hash = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        return hash.joinToString("") { "%02x".format(it) }.take(32)
    }

    /**
     * Trailing slashes are ignored and the profile URL itself never counts. Otherwise any of the
     * path markers, story_fbid or pfbid anywhere in the string marks a post link, matched
     * case-insensitively.
     */
    fun isPostPermalink(url: String?, canonicalProfileUrl: String): Boolean {
        if (url.isNullOrBlank()) return false
        val trimmed = url.trim().trimEnd('/')
        val canonical = canonicalProfileUrl.trim().trimEnd('/')
        if (trimmed.equals(canonical, ignoreCase = true)) return false
        return trimmed.contains("/posts/", ignoreCase = true) ||
            trimmed.contains("/photos/", ignoreCase = true) ||
            trimmed.contains("/videos/", ignoreCase = true) ||
            trimmed.contains("/permalink/", ignoreCase = true) ||
            trimmed.contains("story_fbid=", ignoreCase = true) ||
            trimmed.contains("pfbid", ignoreCase = true)
    }

    /**
     * Unwraps Facebook redirect links (`l.facebook.com/l.php?u=encoded`) and strips tracking
     * parameters from the result.
     */
    fun unwrapFacebookRedirectUrl(rawUrl: String): String {
        // Input that is not an absolute http(s) URL is returned trimmed but otherwise untouched.
        val trimmed = rawUrl.trim()
        if (!trimmed.startsWith("http://", ignoreCase = true) && !trimmed.startsWith("https://", ignoreCase = true)) {
            return trimmed
        }
        // Any failure while parsing the URI falls back to stripping the trimmed input, and the
        // stripping step itself returns its input unchanged on failure.
        return runCatching {
            val uri = URI(trimmed)
            val host = uri.host?.lowercase().orEmpty()
            if (host == "l.facebook.com" || host == "lm.facebook.com") {
                val path = uri.path.orEmpty()
                if (path.startsWith("/l.php")) {
                    // The raw query is split on '&' while still percent-encoded, so an encoded '&'
                    // inside the target stays in one piece; the value of the first "u" parameter
                    // is then decoded once.
                    val query = uri.rawQuery.orEmpty()
                    val encoded = query.split('&')
                        .mapNotNull { part ->
                            val eq = part.indexOf('=')
                            // Parts without '=' or with an empty name are skipped.
                            if (eq <= 0) return@mapNotNull null
                            if (part.substring(0, eq) == "u") {
                                URLDecoder.decode(part.substring(eq + 1), "UTF-8")
                            } else {
                                null
                            }
                        }
                        .firstOrNull()
                    // A decoded target that is not http(s) is ignored, and the redirect URL itself
                    // is kept, minus tracking parameters.
                    if (!encoded.isNullOrBlank() && (encoded.startsWith("http://", true) || encoded.startsWith("https://", true))) {
                        return@runCatching stripFbclidParam(encoded)
                    }
                }
            }
            stripFbclidParam(trimmed)
        }.getOrElse { stripFbclidParam(trimmed) }
    }

    /**
     * Removes the fbclid, __tn__ and __cft__[0] parameters by their lowercased raw key. The URL is
     * rebuilt from string pieces rather than from URI, so the remaining parameters keep their
     * original encoding.
     */
    private fun stripFbclidParam(url: String): String {
        return runCatching {
            val uri = URI(url)
            val query = uri.rawQuery ?: return@runCatching url
            val filtered = query.split('&').filter { part ->
                val key = part.substringBefore('=').lowercase()
                key != "fbclid" && key != "__tn__" && key != "__cft__[0]"
            }
            // When nothing is removed the same string is returned, with no rebuilding.
            if (filtered.size == query.split('&').size) return@runCatching url
            // If every parameter was tracking, the '?' is dropped as well.
            val newQuery = if (filtered.isEmpty()) null else filtered.joinToString("&")
            val base = url.substringBefore('?')
            // The fragment is everything after the first '#' of the original string and is
            // appended unchanged.
            val fragment = url.substringAfter('#', "").ifEmpty { null }
            buildString {
                append(base)
                if (newQuery != null) {
                    append('?')
                    append(newQuery)
                }
                if (fragment != null) {
                    append('#')
                    append(fragment)
                }
            }
        }.getOrDefault(url)
    }

    /**
     * Two rules: the same second with equal first 60 normalized characters (two empty texts count
     * as equal), or up to 120 seconds apart with at least 24 matching characters. For example,
     * times 1000 and 1090 with the same 30-character opening match, but a 10-character text 90
     * seconds apart does not.
     */
    private fun postsRepresentSameStory(a: FacebookPostData, b: FacebookPostData): Boolean {
        val textA = normalizeForKey(a.text).take(60)
        val textB = normalizeForKey(b.text).take(60)
        if (a.createdAtSec == b.createdAtSec && textA == textB) {
            return true
        }
        val timeDelta = kotlin.math.abs(a.createdAtSec - b.createdAtSec)
        if (timeDelta <= 120 && textA.length >= 24 && textA == textB) {
            return true
        }
        return false
    }

    // -------------------------------------------------------------------------
    // Desktop HTML internals
    // -------------------------------------------------------------------------

    private fun extractStoryNode(
        node: JsonObject,
        scope: String,
        canonicalUrl: String,
        pageId: String?,
        pageName: String,
    ): FacebookPostData? {
        // post_id is stored as given; only an all-digit id switches the fingerprint to the
        // id-based key.
        val postId = node.stringField("post_id")?.takeIf { it.isNotBlank() }
        // A top-level creation_time is used first; otherwise the first one found in the
        // depth-first walk below is used.
        var createdAt: Long? = node.longField("creation_time")
        var message: String? = null
        var permalink: String? = node.stringField("wwwURL") ?: node.stringField("permalink_url")
        val images = linkedSetOf<String>()

        // Each of time, permalink and message is taken from the first object in depth-first order
        // that provides it; nested permalinks must start with "http", while the top-level one is
        // not checked.
        node.forEachJsonObject { obj ->
            if (createdAt == null) {
                createdAt = obj.longField("creation_time")
            }
            if (permalink == null) {
                permalink = (obj.stringField("wwwURL") ?: obj.stringField("permalink_url"))
                    ?.takeIf { it.startsWith("http") }
            }
            if (message == null) {
                val msg = obj["message"] as? JsonObject
                message = msg?.stringField("text")?.trim()?.takeIf { it.isNotEmpty() }
            }
            // Attachments held directly by Comment objects are skipped, so images posted in
            // comments do not become post images.
            if (obj.stringField("__typename") != "Comment") {
                val attachments = obj["attachments"] as? JsonArray
                if (attachments != null) {
                    for (att in attachments) collectAttachmentImages(att, images)
                }
            }
        }

        // The same story node is searched for a comment by the page, which becomes the post's
        // pinnedComment.
        val sameAuthorComments = mutableListOf<FacebookPinnedCommentData>()
        collectSameAuthorComments(
            root = node,
            pageId = pageId,
            pageName = pageName,
            canonicalUrl = canonicalUrl,
            scope = scope,
            out = sameAuthorComments,
        )
        val pinnedComment = selectBestPinnedAuthorComment(sameAuthorComments)

        // The time is required for the fingerprint; stories without one are dropped only after
        // comment collection.
        val ctime = createdAt ?: return null
        val text = message.orEmpty()
        val fingerprint = computePostFingerprint(
            scope = scope,
            postId = postId,
            createdAtSec = ctime,
            text = text,
            imageCount = images.size,
        )

        return FacebookPostData(
            fingerprint = fingerprint,
            postId = postId,
            createdAtSec = ctime,
            text = text,
            permalinkUrl = permalink ?: canonicalUrl,
            imageUrls = images.toList(),
            pinnedComment = pinnedComment,
        )
    }

    /**
     * Walks every object under root and passes three kinds of candidate to maybeAddComment: a
     * pinned_comment (forced pinned, unwrapping its inner comment), each
     * interesting_top_level_comments entry, and any object that looks like a comment. seenKeys is
     * local to one call, so a comment reached several ways within one root is added once.
     */
    private fun collectSameAuthorComments(
        root: JsonElement,
        pageId: String?,
        pageName: String,
        canonicalUrl: String,
        scope: String,
        out: MutableList<FacebookPinnedCommentData>,
    ) {
        val seenKeys = mutableSetOf<String>()
        root.forEachJsonObject { obj ->
            val pinnedObj = obj["pinned_comment"] as? JsonObject
            if (pinnedObj != null) {
                val inner = (pinnedObj["comment"] as? JsonObject) ?: pinnedObj
                maybeAddComment(pageId, pageName, canonicalUrl, scope, seenKeys, out, inner, forcedPinned = true, fromInterestingTop = true)
            }

            val interesting = obj["interesting_top_level_comments"] as? JsonArray
            if (interesting != null) {
                for (item in interesting) {
                    val c = (item as? JsonObject)?.get("comment") as? JsonObject ?: continue
                    maybeAddComment(pageId, pageName, canonicalUrl, scope, seenKeys, out, c, forcedPinned = false, fromInterestingTop = true)
                }
            }

            // An object counts as a comment by its typename, or by having an author together with
            // a body field.
            val isCommentNode =
                obj.stringField("__typename") == "Comment" ||
                    (obj.containsKey("author") && (obj.containsKey("body") || obj.containsKey("preferred_body")))
            if (isCommentNode) {
                maybeAddComment(pageId, pageName, canonicalUrl, scope, seenKeys, out, obj, forcedPinned = false, fromInterestingTop = false)
            }
        }
    }

    /**
     * Picks the first explicitly pinned candidate, else the first with an extracted link, else the
     * first one collected, so the order of collection decides ties.
     */
    private fun selectBestPinnedAuthorComment(
        candidates: List<FacebookPinnedCommentData>,
    ): FacebookPinnedCommentData? {
        if (candidates.isEmpty()) return null
        return candidates.firstOrNull { it.isExplicitlyPinned }
            ?: candidates.firstOrNull { it.extractedUrls.isNotEmpty() }
            ?: candidates.first()
    }

    /**
     * Four tests in order: author id equals pageId; the author URL normalized by
     * FacebookUrlNormalizer equals canonicalUrl case-insensitively; an author badge with a
     * matching name; or a matching name whose typename is Page or absent.
     */
    private fun isSameFacebookAuthor(
        commentObj: JsonObject,
        authorObj: JsonObject,
        pageId: String?,
        pageName: String,
        canonicalUrl: String,
    ): Boolean {
        val authorId = authorObj.stringField("id")?.trim()
        if (!pageId.isNullOrBlank() && !authorId.isNullOrBlank() && authorId == pageId.trim()) {
            return true
        }

        val authorUrl = authorObj.stringField("url")?.trim()
        if (!authorUrl.isNullOrBlank()) {
            val normalized = FacebookUrlNormalizer.normalize(authorUrl)
            if (normalized != null && normalized.equals(canonicalUrl, ignoreCase = true)) {
                return true
            }
        }

        val hasAuthorBadge = hasAuthorIdentityBadge(commentObj)
        val authorName = authorObj.stringField("name")?.trim().orEmpty()
        // With a badge and a blank pageName, any author name is accepted.
        if (hasAuthorBadge && (pageName.isBlank() || authorName.equals(pageName.trim(), true))) {
            return true
        }

        val typeName = authorObj.stringField("__typename")
        if (pageName.isNotBlank() &&
            authorName.equals(pageName.trim(), true) &&
            (typeName.equals("Page", true) || typeName == null)
        ) {
            return true
        }
        return false
    }

    /**
     * Explicit boolean flags win; failing those, any badge renderer whose serialized JSON contains
     * "pin" anywhere, case-insensitively, counts as pinned.
     */
    private fun isPinnedCommentObject(commentObj: JsonObject): Boolean {
        if ((commentObj["is_pinned"] as? JsonPrimitive)?.booleanOrNull == true) return true
        if ((commentObj["is_author_pinned"] as? JsonPrimitive)?.booleanOrNull == true) return true
        val badge = commentObj["comment_upper_badge_renderer"] as? JsonObject ?: return false
        val raw = badge.toString().lowercase()
        return raw.contains("pin")
    }

    /**
     * Searches every object nested in the name-and-badges renderer for an is_author flag, an
     * author-badge typename, or an "author" or "creator" label. Once found, later visits return at
     * once, but the walk itself still runs to the end.
     */
    private fun hasAuthorIdentityBadge(commentObj: JsonObject): Boolean {
        val badgeObj = commentObj["comet_comment_author_name_and_badges_renderer"] as? JsonObject ?: return false
        var found = false
        badgeObj.forEachJsonObject { obj ->
            if (found) return@forEachJsonObject
            if ((obj["is_author"] as? JsonPrimitive)?.booleanOrNull == true) {
                found = true
                return@forEachJsonObject
            }
            val type = obj.stringField("__typename").orEmpty().lowercase()
            if (type.contains("authorbadge") || type.contains("author_badge")) {
                found = true
                return@forEachJsonObject
            }
            val label = (obj.stringField("text") ?: obj.stringField("label") ?: obj.stringField("badge_text"))
                ?.trim()
                .orEmpty()
            if (label.equals("author", true) || label.equals("creator", true)) {
                found = true
                return@forEachJsonObject
            }
        }
        return found
    }

    /**
     * Collects links from three sources in order: URLs in the text, body range entities
     * (preferred_body before body), and attachments. The linked set keeps first-seen order and
     * drops repeats.
     */
    private fun extractUrlsFromComment(
        commentObj: JsonObject,
        cleanedText: String,
        out: LinkedHashSet<String>,
    ) {
        for (m in INLINE_URL_REGEX.findAll(cleanedText)) {
            // Trailing punctuation caught by the URL regex is trimmed, so a URL that ends a
            // sentence, such as one followed by ")." loses those characters.
            val candidate = m.value.trimEnd('.', ',', ';', ')', ']', '!')
            val unwrapped = unwrapFacebookRedirectUrl(candidate)
            if (isExternalOrLinkUrl(unwrapped)) {
                out.add(unwrapped)
            }
        }

        for (bodyKey in listOf("preferred_body", "body")) {
            val body = commentObj[bodyKey] as? JsonObject ?: continue
            val ranges = body["ranges"] as? JsonArray ?: continue
            for (r in ranges) {
                val entity = (r as? JsonObject)?.get("entity") as? JsonObject ?: continue
                val url = entity.stringField("external_url") ?: entity.stringField("url") ?: continue
                val unwrapped = unwrapFacebookRedirectUrl(url)
                if (isExternalOrLinkUrl(unwrapped)) {
                    out.add(unwrapped)
                }
            }
        }

        val attachments = commentObj["attachments"] as? JsonArray ?: return
        // The walk visits nested objects too, and from each it takes the first present field in
        // the order listed.
        attachments.forEachJsonObject { obj ->
            val urlCandidate = obj.stringField("external_url")
                ?: (obj["web_link"] as? JsonObject)?.stringField("url")
                ?: (obj["target"] as? JsonObject)?.stringField("external_url")
                ?: obj.stringField("url")
            if (!urlCandidate.isNullOrBlank()) {
                val unwrapped = unwrapFacebookRedirectUrl(urlCandidate)
                if (isExternalOrLinkUrl(unwrapped)) {
                    out.add(unwrapped)
                }
            }
        }
    }

    /**
     * When the text holds neither a redirect link nor fbclid, the regex pass is skipped; otherwise
     * every URL-like run is replaced by its unwrapped form.
     */
    private fun unwrapUrlsInText(text: String): String {
        if (!text.contains("facebook.com/l.php", ignoreCase = true) &&
            !text.contains("fbclid=", ignoreCase = true)
        ) {
            return text
        }
        return INLINE_URL_REGEX.replace(text) { match ->
            unwrapFacebookRedirectUrl(match.value)
        }
    }

    /**
     * Rejects non-http(s) strings, Facebook CDN hosts matched by substring, and hashtag pages;
     * other facebook.com links are accepted.
     */
    private fun isExternalOrLinkUrl(url: String): Boolean {
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) return false
        val lower = url.lowercase()
        if (lower.contains("fbcdn.net") || lower.contains("fbsbx.com")) return false
        if (lower.contains("facebook.com/hashtag/")) return false
        return true
    }

    /**
     * For each nested object with a media field, takes the first uri among viewer_image,
     * photo_image, image, preferred_thumbnail.image and thumbnailImage, and keeps it only if it
     * starts with "http".
     */
    private fun collectAttachmentImages(element: JsonElement, out: LinkedHashSet<String>) {
        element.forEachJsonObject { obj ->
            val media = obj["media"] as? JsonObject ?: return@forEachJsonObject
            val uri = media["viewer_image"]?.let { (it as? JsonObject)?.stringField("uri") }
                ?: media["photo_image"]?.let { (it as? JsonObject)?.stringField("uri") }
                ?: media["image"]?.let { (it as? JsonObject)?.stringField("uri") }
                ?: media["preferred_thumbnail"]
                    ?.let { (it as? JsonObject)?.get("image") as? JsonObject }
                    ?.stringField("uri")
                ?: media["thumbnailImage"]?.let { (it as? JsonObject)?.stringField("uri") }
            if (!uri.isNullOrBlank() && uri.startsWith("http")) {
                out.add(uri)
            }
        }
    }

    /**
     * Returns the balanced JSON object that starts at the first '{' after keyPrefix, or null if
     * the marker, key or brace is missing or the source ends before the object closes.
     */
    private fun extractJsonObjectAfterMarker(
        source: String,
        marker: String,
        keyPrefix: String,
    ): String? {
        val markerIndex = source.indexOf(marker)
        if (markerIndex < 0) return null
        val keyIndex = source.indexOf(keyPrefix, markerIndex)
        if (keyIndex < 0) return null
        val openBrace = source.indexOf('{', keyIndex + keyPrefix.length)
        if (openBrace < 0) return null

        // Braces are counted only outside string literals, and backslash escapes are tracked so
        // that escaped quotes do not end a string. For example, {"a":"}"} is returned whole
        // because its inner brace is inside a string.
        var depth = 0
        var inString = false
        var escaped = false
        for (i in openBrace until source.length) {
            val c = source[i]
            if (inString) {
                if (escaped) {
                    escaped = false
                    continue
                }
                when (c) {
                    '\\' -> escaped = true
                    '"' -> inString = false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) {
                        // depth reaches 0 only at the brace matching openBrace, since the first
                        // character seen raises it to 1.
                        return source.substring(openBrace, i + 1)
                    }
                }
            }
        }
        return null
    }

    /**
     * Maps the lowercased property or name attribute to the content attribute, with the first tag
     * per key winning; tags without a content attribute are skipped and all values are
     * HTML-unescaped.
     */
    private fun extractMetaTags(html: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        for (match in META_TAG_REGEX.findAll(html)) {
            val tag = match.value
            val attrs = buildMap<String, String> {
                for (attr in ATTR_REGEX.findAll(tag)) {
                    val key = attr.groupValues[1].lowercase()
                    val value = attr.groupValues[2].ifEmpty { attr.groupValues[3] }
                    put(key, unescapeHtml(value))
                }
            }
            val prop = attrs["property"] ?: attrs["name"] ?: continue
            val content = attrs["content"] ?: continue
            result.putIfAbsent(prop.lowercase(), content)
        }
        return result
    }

    private fun extractBioFromOgDescription(ogDesc: String, name: String?): String {
        // Returns the text after the first "talking about this.", else after the first "likes.",
        // else after a leading "Name.", else the whole string; for example, "X. 10 likes. Bread"
        // gives "Bread".
        if (ogDesc.isBlank()) return ""
        // Common pattern: "Name. 123 likes. 456 talking about this. Actual bio text here"
        val talkingMarker = "talking about this."
        val idx = ogDesc.indexOf(talkingMarker, ignoreCase = true)
        if (idx >= 0) {
            return ogDesc.substring(idx + talkingMarker.length).trim()
        }
        val likesMarker = "likes."
        val lIdx = ogDesc.indexOf(likesMarker, ignoreCase = true)
        if (lIdx >= 0) {
            return ogDesc.substring(lIdx + likesMarker.length).trim()
        }
        if (!name.isNullOrBlank() && ogDesc.startsWith("$name.", ignoreCase = true)) {
            return ogDesc.substring(name.length + 1).trim()
        }
        return ogDesc
    }

    /**
     * Each suffix is removed at most once, in the order shown, and the result is trimmed.
     */
    private fun String.cleanFacebookTitle(): String {
        return removeSuffix(" | Facebook").removeSuffix(" - Facebook").removeSuffix(" - Home | Facebook").trim()
    }

    /**
     * A case-insensitive check for a bare "facebook" title or for phrases of login and error
     * pages.
     */
    private fun isLoginWallTitle(title: String): Boolean {
        val lower = title.lowercase()
        return lower == "facebook" ||
            lower.contains("log in or sign up") ||
            lower.contains("log into facebook") ||
            lower.contains("content not found") ||
            lower.contains("page not found")
    }

    /**
     * A strictly larger width hint is needed, so equal hints keep the existing avatar.
     */
    private fun isHigherResAvatar(candidate: String, existing: String?): Boolean {
        if (existing.isNullOrBlank()) return true
        val candSize = extractCdnSizeHint(candidate)
        val existSize = extractCdnSizeHint(existing)
        return candSize > existSize
    }

    private fun extractCdnSizeHint(url: String): Int {
        // Facebook CDN URLs often contain s396x396 or p400x400 hints
        val m = Regex("""[sp](\d{2,4})x(\d{2,4})""").find(url)
        // Returns the first number of the first s/p size pair; a URL without one counts as 400, so
        // "p320x320" does not beat a URL without a hint.
        return m?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 400
    }

    /**
     * Lowercases the text, collapses whitespace runs to single spaces and trims, so fingerprints
     * and story matching ignore case and spacing.
     */
    private fun normalizeForKey(text: String): String {
        return text.lowercase().replace(Regex("""\s+"""), " ").trim()
    }

    /**
     * A pre-order depth-first walk: each object is visited before its values, array elements in
     * order, and primitives are ignored. Recursion depth follows the JSON nesting.
     */
    private fun JsonElement.forEachJsonObject(visitor: (JsonObject) -> Unit) {
        when (this) {
            is JsonObject -> {
                visitor(this)
                values.forEach { it.forEachJsonObject(visitor) }
            }
            is JsonArray -> forEach { it.forEachJsonObject(visitor) }
            else -> Unit
        }
    }

    /**
     * Only JSON strings are returned; a number or boolean under the key gives null, so an unquoted
     * numeric id reads as missing.
     */
    private fun JsonObject.stringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Quoted digits parse as well as numbers, while fractions and non-numeric values give null.
     */
    private fun JsonObject.longField(key: String): Long? =
        (this[key] as? JsonPrimitive)?.longOrNull

    /**
     * Plain-text input is returned as is; named entities are replaced first, then hex and decimal
     * numeric references, and &amp; last so an escaped entity is decoded once. Invalid or
     * overflowing code points are left as written.
     */
    internal fun unescapeHtml(input: String): String {
        if (!input.contains('&')) return input
        var out = input
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&nbsp;", " ")
        out = Regex("""&#x([0-9A-Fa-f]+);""").replace(out) { m ->
            m.groupValues[1].toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
                ?: m.value
        }
        out = Regex("""&#(\d+);""").replace(out) { m ->
            m.groupValues[1].toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
                ?: m.value
        }
        return out.replace("&amp;", "&")
    }

    /**
     * A URL ends at whitespace, angle brackets, quotes or control characters; trailing punctuation
     * is trimmed by the callers.
     */
    private val INLINE_URL_REGEX = Regex("""https?://[^\s<>"'\u0000-\u001F]+""", RegexOption.IGNORE_CASE)

    /**
     * Adds a comment only if it is top level (a missing depth counts as 0), has an author object
     * matching the page, and has publishable content. It must also be pinned, come from a pinned
     * or interesting list, or carry a link or image. Repeats are recognized by comment id, else by
     * fingerprint.
     */
    private fun maybeAddComment(
        pageId: String?,
        pageName: String,
        canonicalUrl: String,
        scope: String,
        seenKeys: MutableSet<String>,
        out: MutableList<FacebookPinnedCommentData>,
        commentObj: JsonObject,
        forcedPinned: Boolean,
        fromInterestingTop: Boolean,
    ) {
        val depth = (commentObj["depth"] as? JsonPrimitive)?.intOrNull ?: 0
        if (depth != 0) return
        val authorObj = commentObj["author"] as? JsonObject ?: return
        if (!isSameFacebookAuthor(commentObj, authorObj, pageId, pageName, canonicalUrl)) return

        // preferred_body text wins over body text; with neither, the text is empty.
        val rawText = (commentObj["preferred_body"] as? JsonObject)?.stringField("text")
            ?: (commentObj["body"] as? JsonObject)?.stringField("text")
            ?: ""
        val cleanedText = unwrapUrlsInText(rawText.trim())

        val extractedUrls = linkedSetOf<String>()
        extractUrlsFromComment(commentObj, cleanedText, extractedUrls)

        val commentImages = linkedSetOf<String>()
        (commentObj["attachments"] as? JsonArray)?.forEach { att ->
            collectAttachmentImages(att, commentImages)
        }

        val isPinned = forcedPinned || isPinnedCommentObject(commentObj)
        // legacy_fbid is preferred over id for the comment id.
        val commentId = commentObj.stringField("legacy_fbid") ?: commentObj.stringField("id")
        // A missing created_time becomes 0.
        val createdAt = commentObj.longField("created_time") ?: 0L
        val fp = computeCommentFingerprint(scope, commentId, cleanedText, extractedUrls.toList())

        val candidate = FacebookPinnedCommentData(
            fingerprint = fp,
            commentId = commentId,
            authorName = authorObj.stringField("name").orEmpty(),
            authorId = authorObj.stringField("id"),
            createdAtSec = createdAt,
            text = cleanedText,
            extractedUrls = extractedUrls.toList(),
            imageUrls = commentImages.toList(),
            isExplicitlyPinned = isPinned,
        )
        // The data class decides whether the comment has enough content to publish.
        if (!candidate.hasPublishableContent) return

        val eligible = isPinned ||
            fromInterestingTop ||
            candidate.extractedUrls.isNotEmpty() ||
            candidate.imageUrls.isNotEmpty()
        if (!eligible) return

        val dedupKey = commentId ?: fp
        // For a repeat, only the pinned flag can change: a pinned repeat upgrades the earlier
        // entry, and any other difference is discarded.
        if (seenKeys.add(dedupKey)) {
            out.add(candidate)
        } else if (isPinned) {
            val idx = out.indexOfFirst { (it.commentId ?: it.fingerprint) == dedupKey }
            if (idx >= 0 && !out[idx].isExplicitlyPinned) {
                out[idx] = out[idx].copy(isExplicitlyPinned = true)
            }
        }
    }
}
