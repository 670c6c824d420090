/*
 * Manages Nostr accounts on the desktop by tying together storage directories, an encrypted key
 * vault, a JSON state store, a relay publisher and a bridge fetcher. Construction runs in a fixed
 * order: directories first, then the vault and store open files in the data directory, then the
 * relay client is built from the saved security settings. Account methods write the private key to
 * the vault and the account record to the store, both keyed by the hex public key. Signers read
 * keys back from the vault.
 */
package social.tbone.platform.desktop

import java.io.File
import social.tbone.bridge.BridgePlatform
import social.tbone.bridge.FacebookProfileData
import social.tbone.bridge.FacebookProfileFetcher
import social.tbone.bridge.SocialBridgeFetcher
import social.tbone.nostr.Crypto
import social.tbone.nostr.Event
import social.tbone.nostr.Nip19
import social.tbone.nostr.UnsignedEvent
import social.tbone.nostr.hexToBytes

/**
 * The vault passphrase comes from TPOST_VAULT_PASSPHRASE when it is set, otherwise from a built-in
 * string.
 */
class DesktopTPostEngine(
    val storagePaths: DesktopStoragePaths = DesktopStoragePaths(),
    val torProvider: DesktopTorProxyProvider = DesktopTorProxyProvider(),
    val scheduler: DesktopBackgroundScheduler = DesktopBackgroundScheduler(),
    val relayPublisher: DesktopRelayPublisher = DesktopRelayPublisher(torProvider),
    val bridgeFetcher: SocialBridgeFetcher = SocialBridgeFetcher(
        FacebookProfileFetcher(),
    ),
    passphraseProvider: () -> CharArray =
        {
            (System.getenv("TPOST_VAULT_PASSPHRASE") ?: "tpost-desktop-local").toCharArray()
        },
    private val publishOverride: (suspend (Event, List<String>) -> DesktopPublishReport)? = null,
    private val fetchBridgeOverride: (suspend (BridgePlatform, String) -> FacebookProfileData)? = null,
) : AutoCloseable {

    // Directories must exist before the vault and state files are opened.
    init {
        storagePaths.ensureDirectories()
    }

    val vault = DesktopKeyVault(
        File(storagePaths.dataDir, "vault.enc"),
        passphraseProvider,
    )
    val store = DesktopStateStore(File(storagePaths.dataDir, "state.json"))
    val mediaDownloader = DesktopMediaDownloader(File(storagePaths.cacheDir))

    // Kotlin runs initializers in declaration order, so the store already exists here and the
    // relay client starts with the persisted Tor settings.
    init {
        val security = store.read().security
        relayPublisher.buildClient(
            security.torRequired,
            security.customTorHost,
            security.customTorPort,
        )
    }

    fun snapshot(): DesktopAppStateData = store.read()

    // Each key byte becomes two lowercase hex characters. The vault stores that hex, and the raw
    // byte array is zeroed even if the vault write throws.
    fun generateAccount(label: String = ""): DesktopAccountRecord {
        val (privateKey, publicKey) = Crypto.generateKeyPair()
        val privateHex = privateKey.joinToString("") { "%02x".format(it) }
        try {
            vault.putPrivateKey(publicKey, privateHex)
        } finally {
            privateKey.fill(0)
        }
        val npub = Nip19.hexToNpub(publicKey)
        // A blank label yields "Account " plus the first 12 characters of the npub, for example
        // "Account npub1qqqqqqq".
        val resolvedLabel = label.trim().ifEmpty { "Account ${npub.take(12)}" }
        val record = DesktopAccountRecord(
            publicKey,
            npub,
            resolvedLabel,
        )
        // Any existing record with the same pubkey is dropped and the new one is appended at the
        // end, so re-adding a key moves it last and makes it active.
        store.update { current ->
            current.copy(
                accounts = current.accounts.filterNot { it.pubkeyHex == publicKey } + record,
                activePubkeyHex = publicKey,
            )
        }
        return record
    }

    fun importPrivateKey(nsecOrHex: String, label: String = ""): DesktopAccountRecord {
        val trimmed = nsecOrHex.trim()
        // Either nsec form is matched case-insensitively. Hex must be exactly 64 characters of
        // either case and is lowercased; anything else throws IllegalArgumentException.
        val privateHex = when {
            trimmed.startsWith("nsec1", ignoreCase = true) ||
                trimmed.startsWith("nostr:nsec1", ignoreCase = true) -> {
                Nip19.nsecToHex(trimmed) ?: throw IllegalArgumentException("Invalid nsec1 private key.")
            }
            trimmed.length == 64 && trimmed.all { it.lowercaseChar() in "0123456789abcdef" } ->
                trimmed.lowercase()
            else -> throw IllegalArgumentException("Enter a valid nsec1… or 64-character hex private key.")
        }
        val privateKey = hexToBytes(privateHex)
        // The key bytes are zeroed whether or not derivation throws.
        val publicKey = try {
            Crypto.derivePublicKey(privateKey)
        } finally {
            privateKey.fill(0)
        }
        // The vault is written before the store, so a vault failure leaves the account list
        // unchanged.
        vault.putPrivateKey(publicKey, privateHex)
        val npub = Nip19.hexToNpub(publicKey)
        val resolvedLabel = label.trim().ifEmpty { "Imported ${npub.take(12)}" }
        val record = DesktopAccountRecord(publicKey, npub, resolvedLabel)
        store.update { current ->
            current.copy(
                accounts = current.accounts.filterNot { it.pubkeyHex == publicKey } + record,
                activePubkeyHex = publicKey,
            )
        }
        return record
    }

    fun exportNsec(pubkeyHex: String): String {
        val privateHex = vault.getPrivateKey(pubkeyHex)
            ?: throw IllegalStateException("No private key found in vault for $pubkeyHex")
        return Nip19.hexToNsec(privateHex)
    }

    fun setActiveAccount(pubkeyHex: String): DesktopAppStateData = store.update { current ->
        require(current.accounts.any { it.pubkeyHex == pubkeyHex }) { "Unknown account $pubkeyHex" }
        current.copy(activePubkeyHex = pubkeyHex)
    }

    fun removeAccount(pubkeyHex: String): DesktopAppStateData {
        vault.removePrivateKey(pubkeyHex)
        return store.update { current ->
            val remaining = current.accounts.filterNot { it.pubkeyHex == pubkeyHex }
            // The active account stays put unless it is the one removed. In that case the first
            // remaining account takes over, or null if none remain. For example, with accounts A,
            // B, C and B active, removing B makes A active.
            val newActive = when {
                current.activePubkeyHex != pubkeyHex -> current.activePubkeyHex
                remaining.isEmpty() -> null
                else -> remaining.first().pubkeyHex
            }
            current.copy(accounts = remaining, activePubkeyHex = newActive)
        }
    }

    // The stored active key is used only if the vault still holds its private key. Otherwise the
    // first account in list order that has a key is returned. The choice is not written back to
    // the store.
    fun activePubkeyOrNull(): String? {
        val current = store.read()
        current.activePubkeyHex?.let { active ->
            if (vault.getPrivateKey(active) != null) return active
        }
        return current.accounts.firstOrNull { vault.getPrivateKey(it.pubkeyHex) != null }?.pubkeyHex
    }

    fun ensureActiveSigner(): DesktopLocalKeySigner {
        // With no usable key, a "Default" account is generated, persisted and made active.
        val pubkey = activePubkeyOrNull() ?: generateAccount("Default").pubkeyHex
        return DesktopLocalKeySigner(pubkey, vault)
    }

    /** Sign a throwaway event with Schnorr and verify BIP-340 signature locally. */
    suspend fun runSchnorrSelfCheck(pubkeyHex: String = ensureActiveSigner().pubkey): Result<String> {
        // The default argument calls ensureActiveSigner at call time, so omitting pubkeyHex can
        // create a new account.
        val signer = DesktopLocalKeySigner(pubkeyHex, vault)
        val unsigned = UnsignedEvent(
            pubkey = pubkeyHex,
            createdAt = System.currentTimeMillis() / 1000L,
            kind = 1,
            tags = emptyList(),
            content = "T-Post Desktop/Alpine Schnorr self-check",
        )
        // Result.map rethrows exceptions from its transform, so a failed check propagates as an
        // exception instead of a failed Result.
        return signer.signEvent(unsigned).map { signed ->
            check(signed.verify()) { "Signed event failed BIP-340 verification" }
            signed.id
        }
    }

    companion object {
        private val HASHTAG_REGEX = Regex("(?<![A-Za-z0-9_])#([A-Za-z0-9_]{1,64})")
        const val KIND_BLOSSOM_SERVERS = 10_063
    }
}
