/*
 * Manages persisted desktop settings and publishes Nostr events through one engine. Setting
 * methods run their changes inside store.update and return the updated state or its security
 * section. Publishing reads a state snapshot, signs an event and sends it with that snapshot's
 * relays and Tor settings. The publish override, when given, replaces the relay publisher. The
 * scheduler is stopped by close and has its jobs cancelled by the duress wipe.
 */
package social.tbone.platform.desktop

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import social.tbone.bridge.FacebookProfileData
import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.nostr.Event
import social.tbone.nostr.UnsignedEvent
import social.tbone.platform.TorProxyEndpoint
import social.tbone.security.PinHasher

/**
 * Both the publish override and the scheduler are optional; without a scheduler argument, one is
 * built from a new DesktopSystemSleeper.
 */
class DesktopTPostEngine internal constructor(
    private val vault: DesktopKeyVault,
    private val store: DesktopStateStore,
    private val relayPublisher: DesktopRelayPublisher,
    private val mlsPortStart: Int,
    private val torProvider: DesktopTorProxyProvider,
    private val publishOverride: (suspend (Event, List<String>) -> DesktopPublishReport)? = null,
    private val scheduler: DesktopBackgroundScheduler = DesktopBackgroundScheduler(DesktopSystemSleeper())
) : AutoCloseable {
    /**
     * If the removed URL was the default, the first remaining server becomes the default, or ""
     * when none remain.
     */
    fun removeBlossomServer(url: String): DesktopAppStateData {
        return store.update { s ->
            val next = s.blossomServers.filter { it != url }
            s.copy(
                blossomServers = next,
                defaultBlossomServer = if (s.defaultBlossomServer == url) next.firstOrNull() ?: "" else s.defaultBlossomServer
            )
        }
    }

    /**
     * Puts the normalized URL first, and distinct drops any later copy. For example, with servers
     * [a, b], setting b gives [b, a, b], which becomes [b, a].
     */
    fun setDefaultBlossomServer(url: String): DesktopAppStateData {
        val normalized = BlossomServerUrl.normalize(url)
            ?: throw IllegalArgumentException("Invalid Blossom server URL: $url")
        return store.update { s ->
            s.copy(
                blossomServers = (listOf(normalized) + s.blossomServers).distinct(),
                defaultBlossomServer = normalized
            )
        }
    }

    /** Publishes a kind 10063 event listing this identity's Blossom servers. */
    suspend fun publishBlossomServerList(): DesktopPublishReport {
        // The same snapshot supplies the server tags here and the relays and Tor settings used by
        // publishEvent.
        val state = store.read()
        val signer = ensureActiveSigner()
        val tags = state.blossomServers.map { server ->
            JsonArray(listOf(JsonPrimitive("server"), JsonPrimitive(server)))
        }
        val unsigned = UnsignedEvent(
            pubkey = signer.pubkey,
            createdAt = System.currentTimeMillis() / 1000,
            kind = 10063,
            tags = tags,
            content = ""
        )
        // A signing failure is thrown here, so nothing is published.
        val signed = signer.signEvent(unsigned).getOrThrow()
        return publishEvent(signed, state)
    }
    
    fun setTorConfig(torRequired: Boolean, customHost: String = "127.0.0.1", customPort: Int = 9050): DesktopSecurityConfig {
        val updated = store.update { s ->
            s.copy(
                security = s.security.copy(
                    torRequired = torRequired,
                    customTorHost = customHost.trim().ifEmpty { "127.0.0.1" },
                    customTorPort = if (customPort in 1..65535) customPort else 9050
                )
            )
        }.security
        // Rebuilds the relay client from the stored values, so it uses the same host and port as
        // the saved config.
        relayPublisher.buildClient(updated.torRequired, updated.customTorHost, updated.customTorPort)
        return updated
    }

    fun detectTor(): TorProxyEndpoint? = torProvider.detectLocalTor(timeoutMs = 250)

    // ── PIN ──────────────────────────────────────────

    fun setPin(pin: String): DesktopSecurityConfig {
        val clean = pin.trim()
        // The length check runs after trimming, so " 12 " fails with IllegalArgumentException.
        require(clean.length >= 4) { "PIN must be at least 4 characters." }
        return store.update { s ->
            s.copy(security = s.security.copy(pinHash = PinHasher.hash(clean)))
        }.security
    }

    fun verifyPin(pin: String): Boolean {
        // When no PIN hash is stored, every input passes.
        val hash = store.read().security.pinHash ?: return true
        return PinHasher.verify(pin.trim(), hash)
    }

    fun clearPin(): DesktopSecurityConfig {
        return store.update { s -> s.copy(security = s.security.copy(pinHash = null)) }.security
    }

    // ── Decoy notes ──────────────────────────────────────────────

    fun upsertDecoyNote(id: String? = null, title: String, body: String): DesktopDecoyNote {
        // A null or blank id gets a new id made from the first 10 characters of a random UUID.
        val resolvedId = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().take(10)
        val note = DesktopDecoyNote(
            id = resolvedId,
            title = title.trim().ifEmpty { "Untitled note" },
            body = body,
            updatedAt = System.currentTimeMillis() / 1000
        )
        // Any note with the same id is replaced, and the new note goes to the front, so notes are
        // kept newest first.
        store.update { s ->
            val rest = s.security.decoyNotes.filterNot { it.id == resolvedId }
            s.copy(security = s.security.copy(decoyNotes = listOf(note) + rest))
        }
        return note
    }

    fun deleteDecoyNote(id: String): DesktopAppStateData {
        return store.update { s ->
            s.copy(security = s.security.copy(decoyNotes = s.security.decoyNotes.filter { it.id != id }))
        }
    }

    // ── Duress wipe ───────────────────────────────────────

    /**
     * Cancels all scheduled jobs, then wipes the key vault and the persisted state.
     */
    fun duressWipeAll() {
        // Jobs are cancelled first, and only then are the vault and store wiped.
        scheduler.activeJobIds().forEach { scheduler.cancel(it) }
        vault.wipeAll()
        store.wipeAll()
    }

    private suspend fun publishEvent(event: Event, state: DesktopAppStateData): DesktopPublishReport {
        // The override receives only the event and the relays, not the Tor settings.
        publishOverride?.let { return it(event, state.relays) }
        return relayPublisher.publish(
            event = event,
            relays = state.relays,
            torRequired = state.security.torRequired,
            customTorHost = state.security.customTorHost,
            customTorPort = state.security.customTorPort
        )
    }

    override fun close() {
        // Shutting down the scheduler is the only cleanup close performs.
        scheduler.shutdown()
    }

    /**
     * State update after a bridge sync: takes non-blank profile fields, records the sync
     * time and status, and appends the new posts, keeping the latest 500.
     */
    private fun syncBridgeNowState(
        bridgeId: String,
        profileData: FacebookProfileData,
        nowSec: Long,
        statusMsg: String,
        newRecords: List<BridgedPostRecord>,
        s: DesktopAppStateData
    ): DesktopAppStateData {
        // Only the bridge with a matching id changes. For example, 498 stored posts plus 5 new
        // ones make 503, so the oldest 3 are dropped.
        val updatedBridges = s.bridges.map { b ->
            if (b.id == bridgeId) b.copy(
                displayName = profileData.name.ifBlank { b.displayName },
                bio = profileData.bio.ifBlank { b.bio },
                lastSyncSec = nowSec,
                statusMessage = statusMsg,
                bridgedPosts = (b.bridgedPosts + newRecords).takeLast(500)
            ) else b
        }
        return s.copy(bridges = updatedBridges)
    }

    companion object
}
