/*
 * Fetches a bridged profile and its recent posts: Facebook page-plugin and profile HTML through
 * FacebookHtmlParser, Bluesky's public getProfile/getAuthorFeed JSON through BlueskyBridgeParser,
 * Mastodon's public account API and Telegram's public channel page mapped into the same data.
 * Each site's base URL comes from a system property or environment variable (see README) whose
 * default is the real site.
 */
package social.tbone.bridge

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches a bridged account's profile and recent posts from Facebook, Bluesky, Mastodon or
 * Telegram and returns each as FacebookProfileData. SocialBridgeFetcher.fetch picks the reader for
 * the platform on the IO dispatcher, and on a first sync keeps only the ten newest posts. Each
 * site's base URL is read on every call through bridgeSetting, which prefers a JVM system
 * property, then an environment variable, then the built-in default, trimming the value and
 * dropping one trailing slash. Page text comes through getText, which sends browser-like headers
 * and throws on a non-2xx response. Images are downloaded separately into caller-chosen
 * directories.
 */
internal fun bridgeSetting(property: String, env: String, default: String?): String? =
    (System.getProperty(property) ?: System.getenv(env))?.trim()?.takeIf { it.isNotEmpty() }?.removeSuffix("/") ?: default

/**
 * Sends a GET with browser-like User-Agent and Accept-Language headers. It throws
 * IllegalStateException with the status and URL unless the response is 2xx, and otherwise returns
 * the whole body as a string. use closes the response in both cases.
 */
internal fun OkHttpClient.getText(url: String): String {
    val request = Request.Builder().url(url)
        .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36")
        .header("Accept-Language", "en-US,en;q=0.9")
        .build()
    newCall(request).execute().use { response ->
        check(response.isSuccessful) { "HTTP ${response.code} from $url" }
        return response.body.string()
    }
}

class FacebookProfileFetcher(
    private val client: OkHttpClient = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build(),
) {
    /**
     * Read on each access, so a property set at runtime applies to the next fetch. !! holds
     * because a non-null default is passed.
     */
    private val baseUrl get() = bridgeSetting("tpost.facebook.baseUrl", "TPOST_FACEBOOK_BASE_URL", "https://www.facebook.com")!!

    /**
     * Tries two readers and tolerates either one failing: the page-plugin timeline, and the
     * profile page itself with its host replaced by baseUrl.
     */
    fun fetch(canonicalUrl: String): FacebookProfileData {
        val href = URLEncoder.encode(canonicalUrl, Charsets.UTF_8)
        val plugin = runCatching {
            FacebookHtmlParser.parsePagePluginHtml(
                client.getText("$baseUrl/plugins/page.php?href=$href&tabs=timeline&width=500&height=2000"),
                canonicalUrl,
            )
        }.getOrNull()
        val desktop = runCatching {
            FacebookHtmlParser.parseDesktopProfileHtml(
                client.getText(canonicalUrl.replaceFirst("https://www.facebook.com", baseUrl)),
                canonicalUrl,
            )
        }.getOrNull()
        // Prefers the plugin result. The desktop result becomes primary only when the plugin read
        // failed, and an error is thrown only when both failed.
        val primary = plugin ?: desktop ?: error("Could not read the Facebook page $canonicalUrl")
        // The desktop result is passed as the secondary only when the plugin result is primary, so
        // it is never merged with itself.
        return FacebookHtmlParser.merge(primary, if (primary === plugin) desktop else null)
    }
}

class SocialBridgeFetcher(
    private val facebookFetcher: FacebookProfileFetcher,
    private val client: OkHttpClient = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build(),
) {
    /**
     * isLenient accepts relaxed JSON, and ignoreUnknownKeys skips fields that are not read.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * On a first sync, 50 fetched posts become the 10 with the largest createdAtSec. Later syncs
     * return every post fetched.
     */
    suspend fun fetch(platform: BridgePlatform, url: String, firstSync: Boolean): FacebookProfileData =
        withContext(Dispatchers.IO) {
            val profile = when (platform) {
                BridgePlatform.FACEBOOK -> facebookFetcher.fetch(url)
                BridgePlatform.BLUESKY -> fetchBluesky(url)
                BridgePlatform.MASTODON -> fetchMastodon(url)
                BridgePlatform.TELEGRAM -> fetchTelegram(url)
            }
            // A first sync mirrors only the newest posts instead of the whole backlog.
            if (firstSync) profile.copy(posts = profile.posts.sortedByDescending { it.createdAtSec }.take(FIRST_SYNC_POSTS)) else profile
        }

    /**
     * Names the file with the first 8 characters of a random UUID plus the last 60 characters of
     * the sanitized URL file name, so /img/cat+dog.jpg gives something like 1a2b3c4d-cat_dog.jpg.
     * The file is written into dir, and the caller handles it from there.
     */
    fun downloadImageToFile(url: String, dir: File): File {
        val name = URI(url).path.orEmpty().substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60)
        val target = File(dir, "${UUID.randomUUID().toString().take(8)}-${name.ifEmpty { "image.jpg" }}")
        // Sent without getText's headers. A non-2xx status throws before the target file is
        // created.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code} from $url" }
            target.outputStream().use { response.body.byteStream().copyTo(it) }
        }
        return target
    }

    private fun fetchBluesky(canonicalUrl: String): FacebookProfileData {
        val api = bridgeSetting("tpost.bluesky.apiUrl", "TPOST_BLUESKY_API_URL", "https://public.api.bsky.app")
        val actor = URLEncoder.encode(canonicalUrl.substringAfter("/profile/").substringBefore('/'), Charsets.UTF_8)
        val profileJson = client.getText("$api/xrpc/app.bsky.actor.getProfile?actor=$actor")
        // Reads up to 50 feed items, replies included, before either response is parsed.
        val feedJson = client.getText("$api/xrpc/app.bsky.feed.getAuthorFeed?actor=$actor&filter=posts_with_replies&limit=50")
        return BlueskyBridgeParser.parse(profileJson, feedJson, canonicalUrl)
    }

    /**
     * Turns <br> into a newline and a paragraph break into a blank line, strips every other tag,
     * then unescapes entities. For example, <p>a<br>b</p><p>c</p> gives "a\nb\n\nc".
     */
    private fun htmlToText(html: String): String =
        FacebookHtmlParser.unescapeHtml(
            html.replace(Regex("(?i)<br\\s*/?>"), "\n").replace(Regex("(?i)</p>\\s*<p[^>]*>"), "\n\n").replace(Regex("<[^>]+>"), ""),
        ).trim()

    private fun fetchMastodon(canonicalUrl: String): FacebookProfileData {
        val uri = URI(canonicalUrl)
        // The default base is the instance origin taken from the URL, so any server works without
        // configuration. A property or variable, once set, overrides the base for every instance.
        val origin = "${uri.scheme}://${uri.authority}"
        val base = bridgeSetting("tpost.mastodon.baseUrl", "TPOST_MASTODON_BASE_URL", origin)
        // The handle after /@ is sent as acct, so /@name gives acct=name.
        val user = uri.path.removePrefix("/@")
        val account = json.parseToJsonElement(client.getText("$base/api/v1/accounts/lookup?acct=$user")).jsonObject
        fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
        // A lookup answer without an id ends the fetch with an error.
        val accountId = account.str("id") ?: error("Mastodon account $user not found")
        // Asks for up to 40 of the account's own statuses, leaving out replies and boosts.
        val statuses = json.parseToJsonElement(
            client.getText("$base/api/v1/accounts/$accountId/statuses?exclude_replies=true&exclude_reblogs=true&limit=40"),
        ).jsonArray.map { it.jsonObject }
        val posts = statuses.mapNotNull { status ->
            val id = status.str("id") ?: return@mapNotNull null
            val text = htmlToText(status.str("content").orEmpty())
            // Only attachments of type image are kept, each by its url.
            val images = status["media_attachments"]?.jsonArray.orEmpty().map { it.jsonObject }
                .filter { it.str("type") == "image" }.mapNotNull { it.str("url") }
            // A missing or unparsable timestamp becomes 0, which sorts that post last.
            val createdAt = runCatching { Instant.parse(status.str("created_at")).epochSecond }.getOrDefault(0L)
            FacebookPostData(
                fingerprint = FacebookHtmlParser.computePostFingerprint("mastodon:$canonicalUrl", id, createdAt, text, images.size),
                postId = id,
                createdAtSec = createdAt,
                text = text,
                permalinkUrl = status.str("url") ?: "$canonicalUrl/$id",
                imageUrls = images,
            ).takeIf { it.hasPublishableContent }
        }
        return FacebookProfileData(
            canonicalUrl = canonicalUrl,
            pageId = accountId,
            name = account.str("display_name")?.takeIf { it.isNotBlank() } ?: user,
            bio = htmlToText(account.str("note").orEmpty()),
            avatarUrl = account.str("avatar"),
            bannerUrl = account.str("header"),
            posts = posts.sortedByDescending { it.createdAtSec },
        )
    }

    private fun fetchTelegram(canonicalUrl: String): FacebookProfileData {
        val base = bridgeSetting("tpost.telegram.baseUrl", "TPOST_TELEGRAM_BASE_URL", "https://t.me")
        // The channel is the last path segment of the canonical URL. Its public preview page lives
        // under /s/<channel>.
        val channel = canonicalUrl.substringAfterLast('/')
        val html = client.getText("$base/s/$channel")
        fun meta(property: String) = Regex("<meta property=\"$property\" content=\"([^\"]*)\"").find(html)
            ?.groupValues?.get(1)?.let(FacebookHtmlParser::unescapeHtml)
        // Splits the page at each data-post attribute, so each chunk runs up to the next message
        // and the regexes below see only one post's markup. The attribute value has the form
        // channel/id.
        val posts = html.split("data-post=\"").drop(1).mapNotNull { block ->
            val postPath = block.substringBefore('"')
            val id = postPath.substringAfter('/')
            // (?s) lets the lazy match span lines, and it stops at the first closing div after the
            // message text.
            val text = Regex("(?s)class=\"tgme_widget_message_text[^\"]*\"[^>]*>(.*?)</div>").find(block)
                ?.groupValues?.get(1)?.let(::htmlToText).orEmpty()
            // Photo URLs come from the inline background-image style of each photo wrapper.
            val images = Regex("tgme_widget_message_photo_wrap[^>]*background-image:url\\('([^']+)'\\)").findAll(block)
                .map { it.groupValues[1] }.toList()
            // Parses the first datetime attribute in the chunk as an offset timestamp. A failed
            // parse gives 0.
            val createdAt = Regex("datetime=\"([^\"]+)\"").find(block)
                ?.let { runCatching { java.time.OffsetDateTime.parse(it.groupValues[1]).toEpochSecond() }.getOrNull() } ?: 0L
            FacebookPostData(
                fingerprint = FacebookHtmlParser.computePostFingerprint("telegram:$channel", id, createdAt, text, images.size),
                postId = id,
                createdAtSec = createdAt,
                text = text,
                permalinkUrl = "https://t.me/$postPath",
                imageUrls = images,
            ).takeIf { it.hasPublishableContent }
        }
        // Name, bio and avatar come from the page's Open Graph meta tags. No banner is available.
        return FacebookProfileData(
            canonicalUrl = canonicalUrl,
            pageId = channel,
            name = meta("og:title") ?: channel,
            bio = meta("og:description").orEmpty(),
            avatarUrl = meta("og:image"),
            bannerUrl = null,
            posts = posts.sortedByDescending { it.createdAtSec },
        )
    }

    private companion object {
        const val FIRST_SYNC_POSTS = 10
    }
}
