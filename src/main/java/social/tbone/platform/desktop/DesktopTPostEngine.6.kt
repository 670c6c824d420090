/*
 * Maps between stored bridge state and encrypted backups, keeps a list of scheduled notes, and
 * holds a dead man switch setting, all inside the state snapshot that the store reads and updates.
 * The vault holds private keys by hex pubkey. Export reads the snapshot, fetches the bridge's key
 * from the vault, flattens both into a backup payload and encrypts it with the passphrase. Import
 * runs the other way: it decrypts, writes the key back to the vault, and then writes a rebuilt
 * bridge record to the store. Every other method is one store.update that copies the current
 * state.
 */
package social.tbone.platform.desktop

import java.util.Locale
import java.util.UUID
import social.tbone.bridge.BridgePlatform
import social.tbone.bridge.ExportedBridgeAccount
import social.tbone.bridge.ExportedBridgeConfig
import social.tbone.bridge.ExportedBridgedPost
import social.tbone.bridge.FacebookBridgeBackupCrypto
import social.tbone.bridge.FacebookBridgeBackupPayload
import social.tbone.bridge.SocialBridgeUrlNormalizer

class DesktopTPostEngine(
    private val vault: DesktopKeyVault,
    private val store: DesktopStateStore,
) : AutoCloseable {

    /**
     * The backup is built from one snapshot, so the bridge fields and the relay list come from the
     * same read. An unknown bridgeId throws IllegalArgumentException, and a bridge with no key in
     * the vault throws IllegalStateException.
     */
    fun exportBridgeBackup(bridgeId: String, passphrase: String): ByteArray {
        val snapshot = store.read()
        val bridge = snapshot.bridges.firstOrNull { it.id == bridgeId }
            ?: throw IllegalArgumentException("Bridge not found: $bridgeId")
        val privHex = vault.getPrivateKey(bridge.nostrPubkeyHex)
            ?: throw IllegalStateException("Bridge private key missing from vault.")
        // Times are whole epoch seconds, so 1_700_000_123_456 ms becomes 1_700_000_123.
        val now = System.currentTimeMillis() / 1000L
        val payload = FacebookBridgeBackupPayload(
            exportedAtSec = now,
            account = ExportedBridgeAccount(
                pubkey = bridge.nostrPubkeyHex,
                privkeyHex = privHex,
                defaultRelayName = bridge.displayName,
                relayUrls = snapshot.relays,
            ),
            bridge = ExportedBridgeConfig(
                platform = bridge.platform.id,
                fbUrl = bridge.canonicalUrl,
                fbName = bridge.displayName,
                fbBio = bridge.bio,
                nostrPubkeyHex = bridge.nostrPubkeyHex,
                syncIntervalMinutes = bridge.pollIntervalMinutes,
                enabled = bridge.enabled,
                includeSourceLink = bridge.includeSourceLink,
                createdAt = bridge.createdAtSec,
                lastSyncAt = bridge.lastSyncSec,
                lastStatus = bridge.lastStatus,
                syncedPostCount = bridge.syncedPostCount,
            ),
            bridgedPosts = bridge.bridgedPosts.map {
                ExportedBridgedPost(
                    postFingerprint = it.fingerprint,
                    fbCreatedAt = it.sourceCreatedAtSec,
                    nostrEventId = it.nostrEventId,
                    textPreview = it.textPreview,
                    mediaCount = it.mediaCount,
                    syncedAt = it.syncedAtSec,
                    permalinkUrl = it.permalinkUrl,
                )
            },
        )
        // The payload carries the private key in hex, so the returned bytes expose that key to
        // anyone who has the passphrase.
        return FacebookBridgeBackupCrypto.encrypt(payload, passphrase)
    }

    fun importBridgeBackup(encryptedBytes: ByteArray, passphrase: String): DesktopBridgeRecord {
        val payload = FacebookBridgeBackupCrypto.decrypt(encryptedBytes, passphrase)
        // The key is stored in the vault before the store is touched, so a later step that throws
        // can leave the key in the vault with no bridge record for it.
        vault.putPrivateKey(payload.account.pubkey, payload.account.privkeyHex)
        val platform = BridgePlatform.fromId(payload.bridge.platform)
        // The record gets a new id rather than the exported one, and its handle is rebuilt from
        // the URL. lastStatus is replaced with a restore message that gives the post count.
        val record = DesktopBridgeRecord(
            id = UUID.randomUUID().toString().take(12),
            platformId = platform.id,
            canonicalUrl = payload.bridge.fbUrl,
            handle = SocialBridgeUrlNormalizer.displayHandle(platform, payload.bridge.fbUrl),
            displayName = payload.bridge.fbName,
            bio = payload.bridge.fbBio,
            nostrPubkeyHex = payload.account.pubkey,
            enabled = payload.bridge.enabled,
            includeSourceLink = payload.bridge.includeSourceLink,
            pollIntervalMinutes = payload.bridge.syncIntervalMinutes,
            createdAtSec = payload.bridge.createdAt,
            lastSyncSec = payload.bridge.lastSyncAt,
            lastStatus = "Restored from encrypted backup (${payload.bridgedPosts.size} posts preserved)",
            bridgedPosts = payload.bridgedPosts.map {
                DesktopBridgedPostRecord(
                    fingerprint = it.postFingerprint,
                    nostrEventId = it.nostrEventId,
                    sourceCreatedAtSec = it.fbCreatedAt,
                    syncedAtSec = it.syncedAt,
                    textPreview = it.textPreview,
                    mediaCount = it.mediaCount,
                    permalinkUrl = it.permalinkUrl,
                )
            },
        )
        // The restored bridge replaces any existing bridge for the same source URL.
        store.update { current ->
            current.copy(
                bridges = listOf(record) + current.bridges.filterNot { it.canonicalUrl == record.canonicalUrl },
            )
        }
        return record
    }

    fun composeScheduledNote(
        content: String,
        mediaUrls: List<String> = emptyList(),
        contentWarning: String = "",
        extraHashtags: List<String> = emptyList(),
        pollEnabled: Boolean = false,
        pollOptions: List<String> = emptyList(),
        pollMultiple: Boolean = false,
        scheduledForSec: Long = System.currentTimeMillis() / 1000L + 3600L,
        isDms: Boolean = false,
    ): DesktopScheduledNoteRecord {
        // Blank text and blank media links count as empty. For example, content "  " with
        // mediaUrls [" ", ""] fails the require check below.
        val trimmed = content.trim()
        val cleanMedia = mediaUrls.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        require(trimmed.isNotEmpty() || cleanMedia.isNotEmpty()) {
            "Note needs text or at least one media link."
        }
        // The note is signed with the active signer's pubkey at compose time, not when it is sent.
        val pubkey = ensureActiveSigner().pubkey
        val record = DesktopScheduledNoteRecord(
            id = UUID.randomUUID().toString().take(12),
            pubkeyHex = pubkey,
            content = trimmed,
            mediaUrls = cleanMedia,
            contentWarning = contentWarning.trim(),
            extraHashtags = extraHashtags.map { it.trim().trimStart('#').lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }.distinct(),
            pollEnabled = pollEnabled,
            pollOptions = pollOptions.map { it.trim() }.filter { it.isNotEmpty() },
            pollMultiple = pollMultiple,
            scheduledForSec = if (isDms) 0L else scheduledForSec,
            isDms = isDms,
            status = "PENDING",
        )
        // New notes go to the front of the list.
        store.update { current -> current.copy(scheduledNotes = listOf(record) + current.scheduledNotes) }
        return record
    }

    fun cancelScheduledNote(noteId: String): DesktopAppStateData =
        store.update { current ->
            current.copy(
                scheduledNotes = current.scheduledNotes.map {
                    // Only PENDING notes change state. An unknown id, or a note in any other
                    // status, leaves the list as it was.
                    if (it.id == noteId && it.status == "PENDING") it.copy(status = "CANCELLED") else it
                },
            )
        }

    /**
     * Deleting removes a note whatever its status, including PENDING.
     */
    fun deleteScheduledNote(noteId: String): DesktopAppStateData =
        store.update { current ->
            current.copy(scheduledNotes = current.scheduledNotes.filterNot { it.id == noteId })
        }

    /**
     * Default arguments come from two separate reads of the stored setting at call time. Any call,
     * including one that disables the switch, resets lastCheckInSec to nowSec. The interval is
     * clamped to 1..8760 hours, so 0 becomes 1 and 10000 becomes 8760.
     */
    fun armDeadManSwitch(
        enabled: Boolean,
        intervalHours: Int = store.read().deadManSwitch.intervalHours,
        hidden: Boolean = store.read().deadManSwitch.hidden,
        nowSec: Long = System.currentTimeMillis() / 1000L,
    ): DesktopDeadManSwitchConfig =
        store.update { current ->
            current.copy(
                deadManSwitch = current.deadManSwitch.copy(
                    enabled = enabled,
                    hidden = hidden,
                    intervalHours = intervalHours.coerceIn(1, 8760),
                    lastCheckInSec = nowSec,
                ),
            )
        }.deadManSwitch

    /**
     * Only lastCheckInSec changes here. The enabled flag is not checked, so a disabled switch
     * still records the check-in.
     */
    fun checkInDeadManSwitch(nowSec: Long = System.currentTimeMillis() / 1000L): DesktopDeadManSwitchConfig =
        store.update { current ->
            current.copy(deadManSwitch = current.deadManSwitch.copy(lastCheckInSec = nowSec))
        }.deadManSwitch
}
