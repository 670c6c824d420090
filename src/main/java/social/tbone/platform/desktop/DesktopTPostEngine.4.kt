/*
 * Edits the engine's bridge list: toggling sets one bridge's enabled flag, and removal deletes the
 * bridge's private key from the vault before dropping the bridge from stored state.
 */
package social.tbone.platform.desktop

// This file shows part 4 of 9 of the DesktopTPostEngine class. This part holds the
// functions that toggle a bridge on or off and that remove a bridge and its stored key.
// Members used here but declared in other parts:
// fun addBridge(rawUrl: String, platformOverride: BridgePlatform? = null, includeSourceLink: Boolean = false, pollIntervalMinutes: Int = 60): DesktopBridgeRecord
class DesktopTPostEngine(
    private val vault: DesktopKeyVault,
    private val store: DesktopStateStore,
) : AutoCloseable {

    /**
     * Unknown ids match nothing, so the returned state keeps every bridge unchanged.
     */
    fun toggleBridge(bridgeId: String, enabled: Boolean): DesktopAppStateData {
        return store.update { state ->
            state.copy(
                bridges = state.bridges.map { bridge ->
                    if (bridge.id == bridgeId) bridge.copy(enabled = enabled) else bridge
                },
            )
        }
    }

    fun removeBridge(bridgeId: String): DesktopAppStateData {
        // The key is removed first, while the bridge's pubkey can still be read; an unknown id
        // removes no key.
        store.read().bridges.firstOrNull { it.id == bridgeId }?.let { vault.removePrivateKey(it.nostrPubkeyHex) }
        return store.update { state ->
            state.copy(bridges = state.bridges.filterNot { it.id == bridgeId })
        }
    }

}
