/*
 * Manages locally stored Blossom media blobs and social bridge records, all held in the state
 * store and changed through its update call. Deleting and syncing blobs first get a signer from
 * ensureActiveSigner and build a Blossom authorization header with it. They then reach the server
 * through an HTTP client from the relay publisher, configured with the Tor settings in the stored
 * security state. Adding a bridge validates and normalizes the URL and generates a fresh keypair
 * whose private key goes into the vault. The new bridge record then replaces any earlier record
 * with the same canonical URL.
 */
package social.tbone.platform.desktop

import java.util.Locale
import java.util.UUID
import social.tbone.bridge.BridgePlatform
import social.tbone.bridge.SocialBridgeUrlNormalizer
import social.tbone.media.BlossomLinkParser
import social.tbone.media.blossom.BlossomAuth
import social.tbone.media.blossom.BlossomClient
import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.nostr.Crypto

class DesktopTPostEngine(
    private val relayPublisher: DesktopRelayPublisher = DesktopRelayPublisher(),
    private val vault: DesktopKeyVault = DesktopKeyVault(),
    private val store: DesktopStateStore = DesktopStateStore()
) : AutoCloseable {

    companion object

    /**
     * Returns false when no stored blob matches the hash, compared case-insensitively. Otherwise
     * the local record is always removed. The result is true when removeFromServer is false, or
     * when the server reported a successful delete.
     */
    suspend fun deleteBlob(sha256: String, removeFromServer: Boolean = false): Boolean {
        val state = store.read()
        val blob = state.mediaBlobs.firstOrNull { it.sha256.equals(sha256, ignoreCase = true) } ?: return false

        var remoteDeleted = false
        if (removeFromServer) {
            val signer = ensureActiveSigner()
            val authHeader = BlossomAuth.header(
                signer = signer,
                action = "delete",
                content = "Delete ${blob.filename}",
                sha256 = blob.sha256,
                servers = listOf(blob.server)
            )

            val client = relayPublisher.buildClient(
                torRequired = state.security.torRequired,
                customTorHost = state.security.customTorHost,
                customTorPort = state.security.customTorPort
            )

            // runCatching turns any thrown failure into false, so a network error still lets the
            // local record be removed below.
            remoteDeleted = runCatching {
                // The extension passed is the text after the last dot: "photo.jpg" gives "jpg",
                // and "README", having no dot, gives "".
                BlossomClient(client).delete(
                    sha256 = blob.sha256,
                    serverUrl = blob.server,
                    authorizationHeaderValue = authHeader,
                    extension = blob.filename.substringAfterLast('.', "").takeIf { it != blob.filename } ?: ""
                )
            }.getOrDefault(false)
        }

        store.update { current ->
            current.copy(mediaBlobs = current.mediaBlobs.filterNot { it.sha256.equals(sha256, ignoreCase = true) })
        }
        return !removeFromServer || remoteDeleted
    }

    /**
     * Returns how many remote blobs were new to the local list. It throws IllegalArgumentException
     * when the given or default server URL does not normalize.
     */
    suspend fun syncBlossomList(serverUrlRaw: String? = null): Int {
        val state = store.read()
        val signer = ensureActiveSigner()
        val server = BlossomServerUrl.normalize(serverUrlRaw ?: state.defaultBlossomServer)
            ?: throw IllegalArgumentException("Invalid Blossom server URL")
        val authHeader = BlossomAuth.header(
            signer = signer,
            action = "list",
            content = "List blobs",
            servers = listOf(server)
        )

        val client = relayPublisher.buildClient(
            torRequired = state.security.torRequired,
            customTorHost = state.security.customTorHost,
            customTorPort = state.security.customTorPort
        )

        val remote = relayPublisher.listBlossomBlobs(
            serverUrl = server,
            pubkey = signer.pubkey,
            authorizationHeaderValue = authHeader,
            client = client
        )

        var added = 0
        store.update { current ->
            val byHash = current.mediaBlobs.associateBy { it.sha256 }.toMutableMap()
            remote.forEach { item ->
                val hash = item.sha256?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: return@forEach
                val url = item.url?.takeIf { it.isNotBlank() } ?: BlossomServerUrl.blob(server, hash)
                if (!byHash.containsKey(hash)) {
                    val parsed = BlossomLinkParser.parse(url)
                    // Without a parsed name, a hash starting "abcdef0123456789" yields
                    // "blossom-abcdef012345".
                    val filename = parsed?.suggestedName ?: "blossom-${hash.take(12)}"
                    val mimeType = item.type?.takeIf { it.isNotBlank() } ?: parsed?.guessedMime ?: "application/octet-stream"
                    byHash[hash] = DesktopBlossomBlob(
                        sha256 = hash,
                        url = url,
                        server = server,
                        filename = filename,
                        mimeType = mimeType,
                        size = item.size ?: 0L,
                        status = "SYNCED"
                    )
                    added++
                }
            }
            // The list is stored newest first by createdAt, which new records take from
            // DesktopBlossomBlob's default since it is not set here.
            current.copy(mediaBlobs = byHash.values.sortedByDescending { it.createdAt })
        }
        return added
    }

    fun addBridge(
        rawUrl: String,
        platformOverride: BridgePlatform?,
        includeSourceLink: Boolean,
        pollIntervalMinutes: Int
    ): DesktopBridgeRecord {
        // An explicit platform wins over detection from the URL.
        val platform = platformOverride
            ?: SocialBridgeUrlNormalizer.detectPlatform(rawUrl)
            ?: throw IllegalArgumentException("Unsupported bridge URL. Supported: Facebook, Bluesky, Mastodon, Telegram.")
        val canonical = SocialBridgeUrlNormalizer.normalize(platform, rawUrl)
            ?: throw IllegalArgumentException("Could not normalize ${platform.displayName} URL: $rawUrl")
        val handle = SocialBridgeUrlNormalizer.displayHandle(platform, canonical)

        val runtimeKeyPair = Crypto.generateKeyPair()
        val runtimePubHex = runtimeKeyPair.second
        // Each private key byte becomes two lowercase hex digits, so 0x0A becomes "0a".
        val runtimePrivHex = runtimeKeyPair.first.joinToString("") { "%02x".format(it) }
        try {
            vault.putPrivateKey(runtimePubHex, runtimePrivHex)
        } finally {
            // The raw key bytes are zeroed in finally, even if storing in the vault throws.
            runtimeKeyPair.first.fill(0)
        }

        // The id is the first 12 characters of a random UUID. The poll interval is clamped to
        // 5..1440 minutes, so 2 becomes 5 and 3000 becomes 1440.
        val record = DesktopBridgeRecord(
            id = UUID.randomUUID().toString().take(12),
            platform = platform.id,
            canonicalUrl = canonical,
            handle = handle,
            displayName = handle,
            pubkey = runtimePubHex,
            autoPost = true,
            includeSourceLink = includeSourceLink,
            pollIntervalMinutes = pollIntervalMinutes.coerceIn(5, 1440)
        )

        // The new record goes first, and any bridge with the same canonical URL is dropped, so
        // re-adding a URL replaces its record and keypair.
        store.update { current ->
            val filtered = current.bridges.filterNot { it.canonicalUrl == canonical }
            current.copy(bridges = listOf(record) + filtered)
        }
        return record
    }

}
