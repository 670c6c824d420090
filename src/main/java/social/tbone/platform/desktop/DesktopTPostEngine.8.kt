/*
 * Runs the desktop app's periodic work against a shared state store and edits the relay and
 * Blossom server lists. processDueWork publishes scheduled notes that are due. When the dead man's
 * switch has expired, it publishes that switch's pending notes and disarms it. It then syncs each
 * bridge whose poll interval has passed. A periodic scheduler job calls processDueWork, and every
 * list edit goes through store.update and returns the resulting state.
 */
package social.tbone.platform.desktop

import social.tbone.Tunables
import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.nostr.relay.RelayPool

class DesktopTPostEngine(
    private val store: DesktopStateStore,
    private val scheduler: DesktopBackgroundScheduler,
) : AutoCloseable {

    /**
     * Process due scheduled notes/DMS and optionally run due bridge syncs.
     */
    suspend fun processDueWork(nowSec: Long = System.currentTimeMillis() / 1000, syncDueBridges: Boolean = true): DueWorkSummary {
        val initial = store.read()
        var publishedScheduled = 0
        var failedScheduled = 0
        var markedHeartbeat = false
        var publishedDms = 0
        var bridgesSynced = 0

        // Only times in 1..nowSec are due: with nowSec 100, a note at 100 publishes, one at 101
        // waits, and one at 0 never does.
        initial.scheduledNotes
            .filter { note ->
                !note.isDms && note.status == "PENDING" &&
                    note.scheduledForSec in 1..nowSec
            }
            .forEach { note ->
                val report = runCatching { publishScheduledNoteNow(note.id, nowSec = nowSec) }.getOrNull()
                // A thrown exception and a report whose succeeded is not true both count as
                // failed.
                if (report?.succeeded == true) publishedScheduled += 1 else failedScheduled += 1
            }

        // Expired dead man's switch: publish its pending notes, then disarm it.
        if (initial.deadManSwitch.isExpired(nowSec)) {
            markedHeartbeat = true
            // These notes come from the initial snapshot and ignore scheduledForSec; failed
            // publishes are not counted anywhere.
            initial.scheduledNotes
                .filter { it.isDms && it.status == "PENDING" }
                .forEach { note ->
                    runCatching { publishScheduledNoteNow(note.id, nowSec = nowSec) }
                        .onSuccess { if (it.succeeded) publishedDms += 1 }
                }
            // The switch is disabled even when some of its notes failed to publish.
            store.update { state ->
                state.copy(
                    deadManSwitch = state.deadManSwitch.copy(
                        enabled = false,
                        lastHeartbeatAtSec = nowSec,
                    ),
                )
            }
        }

        if (syncDueBridges) {
            // Reread because the earlier steps may have changed the stored state.
            val current = store.read()
            current.bridges
                .filter { bridge ->
                    bridge.enabled && (
                        bridge.lastSyncSec == null ||
                            nowSec - bridge.lastSyncSec >= bridge.pollIntervalMinutes * 60L
                        )
                }
                .forEach { bridge ->
                    val summary = runCatching { syncBridgeNow(bridge.id) }.getOrNull()
                    if (summary != null && summary.error == null) bridgesSynced += 1
                }
        }

        return DueWorkSummary(
            publishedScheduled = publishedScheduled,
            failedScheduled = failedScheduled,
            markedHeartbeat = markedHeartbeat,
            publishedDms = publishedDms,
            bridgesSynced = bridgesSynced,
        )
    }

    /** Start the periodic due-work loop (default every 30s, at least every 5s). */
    fun startBackgroundLoops(
        intervalMs: Long = 30_000L,
    ) {
        // Intervals under 5s are raised to 5s, e.g. 1000 becomes 5000; each run catches its own
        // exceptions.
        scheduler.schedulePeriodic(
            jobName = "tpost-due-work-loop",
            initialDelayMs = 5_000L,
            periodMs = intervalMs.coerceAtLeast(5_000L),
        ) {
            runCatching { processDueWork() }
        }
    }

    fun addRelay(rawUrl: String): DesktopAppStateData {
        val relay = RelayPool.normalize(rawUrl)
        require(RelayPool.isValidRelayUrl(relay)) { "Invalid relay URL: $rawUrl" }
        // distinct drops a relay that is already listed and keeps the first position.
        return store.update { state -> state.copy(relays = (state.relays + relay).distinct()) }
    }

    /**
     * The match is exact and the URL is not normalized first.
     */
    fun removeRelay(url: String): DesktopAppStateData =
        store.update { state -> state.copy(relays = state.relays.filterNot { it == url }) }

    fun resetRelays(): DesktopAppStateData =
        store.update { state -> state.copy(relays = Tunables.NEW_INSTALL_RELAYS) }

    fun addBlossomServer(rawUrl: String): DesktopAppStateData {
        val server = BlossomServerUrl.normalize(rawUrl)
            ?: throw IllegalArgumentException("Invalid Blossom server URL: $rawUrl")
        return store.update { state ->
            val next = (state.blossomServers + server).distinct()
            state.copy(
                blossomServers = next,
                defaultBlossomServer = state.defaultBlossomServer.ifBlank { server },
            )
        }
    }

    companion object
}
