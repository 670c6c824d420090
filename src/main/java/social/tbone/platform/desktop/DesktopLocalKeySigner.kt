/*
 * Signs events with the private key the vault holds for one pubkey.
 */
package social.tbone.platform.desktop

import social.tbone.nostr.Event
import social.tbone.nostr.UnsignedEvent
import social.tbone.nostr.hexToBytes

class DesktopLocalKeySigner(val pubkey: String, private val vault: DesktopKeyVault) {
    fun signEvent(unsigned: UnsignedEvent): Result<Event> = runCatching {
        val privateHex = vault.getPrivateKey(pubkey) ?: error("No private key in vault for $pubkey")
        val key = hexToBytes(privateHex)
        try {
            unsigned.copy(pubkey = pubkey).sign(key)
        } finally {
            key.fill(0)
        }
    }
}
