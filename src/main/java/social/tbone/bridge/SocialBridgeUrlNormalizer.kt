/*
 * URL rules for bridge sources: which platform a profile URL belongs to, its canonical form and
 * the handle shown for it.
 */
package social.tbone.bridge

import java.net.URI

private fun parseLooseUrl(raw: String): URI? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    val withScheme = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(trimmed)) trimmed else "https://$trimmed"
    val uri = runCatching { URI(withScheme) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank()) return null
    return uri
}

/**
 * Empty segments are dropped, so /a//b/ gives [a, b].
 */
private fun URI.segments(): List<String> = path.orEmpty().split('/').filter { it.isNotEmpty() }

object FacebookUrlNormalizer {
    /**
     * Hosts must match exactly after lowercasing, so other subdomains are not recognized.
     */
    private val HOSTS = setOf("facebook.com", "www.facebook.com", "m.facebook.com", "mbasic.facebook.com", "web.facebook.com", "fb.com", "www.fb.com")
    /**
     * First path segments that name site features rather than pages. They are compared in
     * lowercase.
     */
    private val RESERVED = setOf("login", "login.php", "share", "sharer", "sharer.php", "groups", "events", "watch", "marketplace", "plugins", "home.php", "help", "policies", "privacy", "settings", "photo.php", "story.php", "permalink.php")
    private val NAME = Regex("^[A-Za-z0-9.\\-_]{2,80}$")

    fun isFacebookHost(host: String?): Boolean = host?.lowercase() in HOSTS

    /** `https://www.facebook.com/<page>` or `https://www.facebook.com/profile.php?id=<n>`, else null. */
    fun normalize(url: String): String? {
        val uri = parseLooseUrl(url) ?: return null
        if (!isFacebookHost(uri.host)) return null
        val segments = uri.segments()
        if (segments.firstOrNull() == "profile.php") {
            val id = uri.query.orEmpty().split('&').firstOrNull { it.startsWith("id=") }?.removePrefix("id=")
            return id?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.let { "https://www.facebook.com/profile.php?id=$it" }
        }
        val name = (if (segments.firstOrNull() == "pages" || segments.firstOrNull() == "pg") segments.getOrNull(1) else segments.firstOrNull())
            ?: return null
        if (name.lowercase() in RESERVED || !NAME.matches(name)) return null
        return "https://www.facebook.com/$name"
    }
}

object SocialBridgeUrlNormalizer {
    private val BLUESKY_HOSTS = setOf("bsky.app", "www.bsky.app")
    private val TELEGRAM_HOSTS = setOf("t.me", "www.t.me", "telegram.me", "www.telegram.me")
    private val MASTODON_USER = Regex("^@([A-Za-z0-9_]{1,30})$")
    private val TELEGRAM_NAME = Regex("^[A-Za-z][A-Za-z0-9_]{3,31}$")

    fun detectPlatform(url: String): BridgePlatform? {
        val uri = parseLooseUrl(url) ?: return null
        val host = uri.host.lowercase()
        return when {
            FacebookUrlNormalizer.isFacebookHost(host) -> BridgePlatform.FACEBOOK
            host in BLUESKY_HOSTS -> BridgePlatform.BLUESKY
            host in TELEGRAM_HOSTS -> BridgePlatform.TELEGRAM
            // Mastodon is recognized on any host, but only by an @user first segment, so it is
            // checked after the named hosts.
            uri.segments().firstOrNull()?.let { MASTODON_USER.matches(it) } == true -> BridgePlatform.MASTODON
            else -> null
        }
    }

    fun normalize(platform: BridgePlatform, url: String): String? {
        if (platform == BridgePlatform.FACEBOOK) return FacebookUrlNormalizer.normalize(url)
        val uri = parseLooseUrl(url) ?: return null
        val host = uri.host.lowercase()
        val segments = uri.segments()
        return when (platform) {
            BridgePlatform.BLUESKY -> {
                if (host !in BLUESKY_HOSTS || segments.firstOrNull() != "profile") return null
                val actor = segments.getOrNull(1)?.lowercase()?.takeIf { it.contains('.') || it.startsWith("did:") } ?: return null
                "https://bsky.app/profile/$actor"
            }
            BridgePlatform.TELEGRAM -> {
                if (host !in TELEGRAM_HOSTS) return null
                // /s/<name> preview links are accepted as well. The name must start with a letter,
                // be 4 to 32 characters long, and is lowercased.
                val name = (if (segments.firstOrNull() == "s") segments.getOrNull(1) else segments.firstOrNull()) ?: return null
                if (!TELEGRAM_NAME.matches(name)) return null
                "https://t.me/${name.lowercase()}"
            }
            BridgePlatform.MASTODON -> {
                val user = segments.firstOrNull()?.let { MASTODON_USER.matchEntire(it) }?.groupValues?.get(1) ?: return null
                val port = if (uri.port >= 0) ":${uri.port}" else ""
                "${uri.scheme.lowercase()}://$host$port/@$user"
            }
            // Never reached, because Facebook returned earlier, but the when must cover every
            // entry.
            BridgePlatform.FACEBOOK -> null
        }
    }

    fun displayHandle(platform: BridgePlatform, canonical: String): String {
        val uri = parseLooseUrl(canonical) ?: return canonical
        val segments = uri.segments()
        return when (platform) {
            // A profile.php URL shows everything after id= in its query, for example id:123.
            BridgePlatform.FACEBOOK ->
                if (segments.firstOrNull() == "profile.php") "id:" + uri.query.orEmpty().substringAfter("id=")
                else segments.firstOrNull() ?: canonical
            BridgePlatform.BLUESKY -> "@" + (segments.getOrNull(1) ?: canonical)
            // The handle includes the instance host, so it reads @name@host.
            BridgePlatform.MASTODON -> (segments.firstOrNull() ?: canonical) + "@" + uri.host
            BridgePlatform.TELEGRAM -> "@" + (segments.firstOrNull() ?: canonical)
        }
    }
}
