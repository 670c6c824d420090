/*
 * The persisted desktop state (state.json) and the records the engine keeps in it, plus the
 * summaries and reports the engine returns.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.Serializable
import social.tbone.Tunables
import social.tbone.bridge.BridgePlatform

/**
 * Default fields that use this are stamped when a record is built, or when it is decoded without
 * that field.
 */
private fun nowSec(): Long = System.currentTimeMillis() / 1000L

@Serializable
data class DesktopAccountRecord(val pubkeyHex: String, val npub: String, val label: String)

@Serializable
data class DesktopBlossomBlob(
    val sha256: String,
    val url: String,
    val server: String,
    val filename: String,
    val mime: String,
    val sizeBytes: Long = 0,
    val state: String,
    val mirrors: List<String> = emptyList(),
    val createdAt: Long = nowSec(),
)

@Serializable
data class DesktopBridgedPostRecord(
    val fingerprint: String,
    val nostrEventId: String,
    val sourceCreatedAtSec: Long,
    val syncedAtSec: Long,
    val textPreview: String,
    val mediaCount: Int,
    val permalinkUrl: String?,
)

@Serializable
data class DesktopBridgeRecord(
    val id: String,
    val platform: BridgePlatform,
    val canonicalUrl: String,
    val handle: String,
    val displayName: String,
    val bio: String = "",
    val nostrPubkeyHex: String,
    val enabled: Boolean = true,
    val autoPost: Boolean = true,
    val includeSourceLink: Boolean = false,
    val pollIntervalMinutes: Int = 60,
    val createdAtSec: Long = nowSec(),
    val lastSyncSec: Long? = null,
    val lastStatus: String = "",
    val bridgedPosts: List<DesktopBridgedPostRecord> = emptyList(),
) {
    /**
     * A getter with no backing field, so it is worked out from bridgedPosts and not stored in
     * state.json.
     */
    val syncedPostCount: Int get() = bridgedPosts.size
}

@Serializable
data class DesktopScheduledNoteRecord(
    val id: String,
    val authorPubkeyHex: String,
    val content: String,
    val mediaUrls: List<String> = emptyList(),
    val contentWarning: String = "",
    val extraHashtags: List<String> = emptyList(),
    val pollEnabled: Boolean = false,
    val pollOptions: List<String> = emptyList(),
    val pollMultiple: Boolean = false,
    val scheduledForSec: Long,
    val isDms: Boolean = false,
    val status: String,
    val publishedEventId: String? = null,
    val lastError: String? = null,
)

@Serializable
data class DesktopDeadManSwitchConfig(
    val enabled: Boolean = false,
    val hidden: Boolean = false,
    val intervalHours: Int = 72,
    val lastCheckInSec: Long = 0,
    val lastHeartbeatAtSec: Long = 0,
) {
    /**
     * The 3600L keeps the product Long. For example, a check-in at 1_000_000 with 72 hours gives
     * 1_000_000 + 259_200 = 1_259_200.
     */
    fun deadlineSec(): Long = lastCheckInSec + intervalHours * 3600L

    /**
     * A disabled switch never expires, and expiry starts strictly after the deadline. With the
     * default lastCheckInSec of 0, an enabled switch counts as expired once nowSec passes
     * intervalHours·3600.
     */
    fun isExpired(nowSec: Long): Boolean = enabled && nowSec > deadlineSec()
}

@Serializable
data class DesktopDecoyNote(val id: String, val title: String, val body: String, val updatedAt: Long)

@Serializable
data class DesktopSecurityConfig(
    val torRequired: Boolean = false,
    val customTorHost: String = "127.0.0.1",
    val customTorPort: Int = 9050,
    val pinHash: String? = null,
    val decoyNotes: List<DesktopDecoyNote> = emptyList(),
)

/**
 * Every field has a default, so a state.json that lacks some fields still decodes, and a new
 * install starts with Tunables.NEW_INSTALL_RELAYS.
 */
@Serializable
data class DesktopAppStateData(
    val accounts: List<DesktopAccountRecord> = emptyList(),
    val activePubkeyHex: String? = null,
    val relays: List<String> = Tunables.NEW_INSTALL_RELAYS,
    val blossomServers: List<String> = emptyList(),
    val defaultBlossomServer: String = "",
    val mediaBlobs: List<DesktopBlossomBlob> = emptyList(),
    val bridges: List<DesktopBridgeRecord> = emptyList(),
    val scheduledNotes: List<DesktopScheduledNoteRecord> = emptyList(),
    val deadManSwitch: DesktopDeadManSwitchConfig = DesktopDeadManSwitchConfig(),
    val security: DesktopSecurityConfig = DesktopSecurityConfig(),
)

@Serializable
data class DesktopPublishReport(
    val acceptedRelays: List<String> = emptyList(),
    val rejectedRelays: Map<String, String> = emptyMap(),
    val failedRelays: Map<String, String> = emptyMap(),
) {
    /**
     * True if any relay accepted, even when others rejected or failed.
     */
    val succeeded: Boolean get() = acceptedRelays.isNotEmpty()
}

@Serializable
data class DueWorkSummary(
    val publishedScheduledNotes: Int,
    val failedScheduledNotes: Int,
    val triggeredDms: Int,
    val publishedDmsNotes: Int,
    val syncedBridges: Int,
)

@Serializable
data class BridgeSyncSummary(
    val bridgeId: String,
    val platform: BridgePlatform,
    val postsFetched: Int,
    val postsPublished: Int,
    val postsSkipped: Int,
    val error: String? = null,
)

@Serializable
data class DesktopDownloaderAvailability(
    val ytDlpVersion: String? = null,
    val ffmpegVersion: String? = null,
)
