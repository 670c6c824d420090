/*
 * The social sites a bridge can mirror into Nostr notes.
 */
package social.tbone.bridge

import kotlinx.serialization.Serializable

@Serializable
enum class BridgePlatform(val id: String, val displayName: String) {
    FACEBOOK("facebook", "Facebook"),
    BLUESKY("bluesky", "Bluesky"),
    MASTODON("mastodon", "Mastodon"),
    TELEGRAM("telegram", "Telegram");

    companion object {
        /** Unknown ids fall back to Facebook, the platform of the first backups. */
        fun fromId(id: String): BridgePlatform = entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: FACEBOOK
    }
}
