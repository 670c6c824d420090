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
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import social.tbone.Tunables
import social.tbone.bridge.BridgePlatform
import social.tbone.bridge.ExportedBridgeAccount
import social.tbone.bridge.ExportedBridgeConfig
import social.tbone.bridge.ExportedBridgedPost
import social.tbone.bridge.FacebookBridgeBackupCrypto
import social.tbone.bridge.FacebookBridgeBackupPayload
import social.tbone.bridge.FacebookBridgeNoteBuilder
import social.tbone.bridge.FacebookProfileData
import social.tbone.bridge.FacebookProfileFetcher
import social.tbone.bridge.SocialBridgeFetcher
import social.tbone.bridge.SocialBridgeUrlNormalizer
import social.tbone.bridge.UploadedBridgeMedia
import social.tbone.media.BlossomLinkParser
import social.tbone.media.LinkedMediaDownloadRequest
import social.tbone.media.LinkedMediaDownloadStage
import social.tbone.media.LinkedMediaInfo
import social.tbone.media.blossom.BlossomAuth
import social.tbone.media.blossom.BlossomClient
import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.nostr.Crypto
import social.tbone.nostr.Event
import social.tbone.nostr.Nip19
import social.tbone.nostr.Nip88
import social.tbone.nostr.UnsignedEvent
import social.tbone.nostr.hexToBytes
import social.tbone.nostr.relay.RelayPool
import social.tbone.platform.TorProxyEndpoint
import social.tbone.security.PinHasher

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

    /**
     * Runs on the IO dispatcher; the three-argument call with the engine as first argument
     * resolves to a separate upload function, not back to this member.
     */
    suspend fun uploadFileToBlossom(file: File, preferredServer: String? = null): DesktopBlossomBlob =
        withContext(Dispatchers.IO) {
            uploadFileToBlossom(this@DesktopTPostEngine, file, preferredServer)
        }

    /**
     * Adds a Blossom link to the library without uploading anything. The blob
     * is stored in `LINKED` state; an entry with the same hash and URL is
     * replaced.
     */
    fun addBlossomLink(rawUrl: String, customName: String? = null): DesktopBlossomBlob? {
        val link = BlossomLinkParser.parse(rawUrl, customName) ?: return null
        val blob = DesktopBlossomBlob(
            sha256 = link.sha256,
            url = link.url,
            server = link.server,
            filename = link.suggestedName,
            mime = link.guessedMime,
            state = "LINKED",
        )
        // The new blob goes to the front, and only an entry matching both hash and URL is dropped,
        // so the same hash on another server stays listed.
        store.update { current ->
            val filtered = current.mediaBlobs.filterNot {
                it.sha256 == blob.sha256 && it.url == blob.url
            }
            current.copy(mediaBlobs = listOf(blob) + filtered)
        }
        return blob
    }

    fun detectDownloaderTools(): DesktopDownloaderAvailability =
        mediaDownloader.detectTools()

    /**
     * Decide which proxy the downloader should use: the detected Tor proxy
     * when there is one, otherwise none. With the Tor kill-switch on, a
     * missing Tor proxy is an error.
     */
    private fun activeProxyUrlForDownloader(state: DesktopAppStateData): String? {
        // Throwing here stops probe and download before any network call is made.
        val tor = detectTor()
        if (state.security.torRequired && tor == null) {
            error("Tor kill-switch is active but no Tor proxy is reachable")
        }
        return tor?.let {
            val scheme = if (it.protocol == TorProxyEndpoint.Protocol.HTTP) "http" else "socks5h"
            "$scheme://${it.host}:${it.port}"
        }
    }

    suspend fun probeLinkedMedia(rawUrl: String): LinkedMediaInfo {
        val state = store.read()
        return mediaDownloader.probe(rawUrl, activeProxyUrlForDownloader(state))
    }

    /**
     * Download linked media and upload it to the request's target Blossom
     * server, reporting progress through [onStage]. The download's work
     * directory is removed afterwards.
     *
     * @return The resulting blob record.
     */
    suspend fun downloadLinkedMediaAndUpload(
        request: LinkedMediaDownloadRequest,
        onStage: (LinkedMediaDownloadStage) -> Unit = {},
    ): DesktopBlossomBlob = withContext(Dispatchers.IO) {
        val state = store.read()
        val proxyUrl = activeProxyUrlForDownloader(state)
        // The client and the proxy URL come from the same state snapshot, so both follow the same
        // Tor settings.
        val http = relayPublisher.buildClient(
            torRequired = state.security.torRequired,
            customTorHost = state.security.customTorHost,
            customTorPort = state.security.customTorPort,
        )

        val downloaded = mediaDownloader.download(
            request = request,
            http = http,
            proxyUrl = proxyUrl,
            onStage = onStage,
        )

        // The try starts after the download returns, so the cleanup below runs whether the upload
        // succeeds or throws.
        try {
            onStage(LinkedMediaDownloadStage.UploadingToBlossom(
                displayName = downloaded.displayName,
                targetServer = request.targetBlossomServer,
            ))
            val uploaded = uploadFileToBlossom(
                file = downloaded.file,
                preferredServer = request.targetBlossomServer,
            )
            onStage(LinkedMediaDownloadStage.Done(
                blossomUrl = uploaded.url,
                displayName = uploaded.filename,
                targetServer = uploaded.server,
            ))
            uploaded
        } finally {
            // runCatching keeps a failed delete from hiding the upload result or its exception.
            runCatching { downloaded.workDir.deleteRecursively() }
        }
    }

    /**
     * Mirror the library blob with [sha256] to the Blossom server
     * [targetServerRaw] (with auth) and record the mirror URL on the blob.
     */
    suspend fun mirrorBlob(
        sha256: String,
        targetServerRaw: String,
    ): DesktopBlossomBlob {
        val state = store.read()
        // The hash lookup ignores case and takes the first matching entry; an unknown hash or bad
        // server URL throws before any signing or network work.
        val blob = state.mediaBlobs.firstOrNull { it.sha256.equals(sha256, ignoreCase = true) }
            ?: throw IllegalArgumentException("Blob $sha256 not found in library.")
        val target = BlossomServerUrl.normalize(targetServerRaw)
            ?: throw IllegalArgumentException("Invalid Blossom server URL: $targetServerRaw")

        val signer = ensureActiveSigner()
        // A size of zero or less is sent as null rather than as a byte count.
        val mirrorAuth = BlossomAuth.header(
            signer = signer,
            action = "upload",
            content = "Mirror ${blob.filename}",
            sha256 = blob.sha256,
            sizeBytes = blob.sizeBytes.takeIf { it > 0 },
            servers = listOf(target),
        )

        val http = relayPublisher.buildClient(
            torRequired = state.security.torRequired,
            customTorHost = state.security.customTorHost,
            customTorPort = state.security.customTorPort,
        )
        val result = relayPublisher.mirrorBlossomBlob(
            sourceBlobUrl = blob.url,
            targetServer = target,
            authHeader = mirrorAuth,
            http = http,
        )

        // When the server's response carries no URL, the mirror URL is built from the normalized
        // target and the blob hash.
        val mirrorUrl = result.url
            ?: BlossomServerUrl.blob(target, blob.sha256)
        val updated = blob.copy(
            mirrors = (blob.mirrors + mirrorUrl).distinct(),
        )
        // The update maps over the store's current list rather than the snapshot read above, so
        // changes made during the mirror call are kept.
        store.update { current ->
            current.copy(mediaBlobs = current.mediaBlobs.map {
                if (it.sha256 == blob.sha256) updated else it
            })
        }
        return updated
    }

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
                    extension = blob.filename.substringAfterLast('.', "")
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
                        mime = mimeType,
                        sizeBytes = item.size ?: 0L,
                        state = "SYNCED"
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
        platformOverride: BridgePlatform? = null,
        includeSourceLink: Boolean = false,
        pollIntervalMinutes: Int = 60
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
            platform = platform,
            canonicalUrl = canonical,
            handle = handle,
            displayName = handle,
            nostrPubkeyHex = runtimePubHex,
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


    suspend fun syncBridgeNow(bridgeId: String): BridgeSyncSummary {
        val state = store.read()
        val bridge = state.bridges.firstOrNull { it.id == bridgeId }
            ?: throw IllegalArgumentException("Bridge not found: $bridgeId")

        // A single timestamp serves as lastSyncSec, every record's syncedAtSec and the
        // builder's nowSec.
        val nowSec = System.currentTimeMillis() / 1000L

        // Build the relay client from the security settings
        relayPublisher.buildClient(
            state.security.torRequired,
            state.security.customTorHost,
            state.security.customTorPort,
        )

        // 1. Fetch profile data
        val profileData = try {
            // firstSync is true only when the bridge has never recorded a sync, including a failed
            // one.
            fetchBridgeOverride?.invoke(bridge.platform, bridge.canonicalUrl)
                ?: bridgeFetcher.fetch(
                    platform = bridge.platform,
                    url = bridge.canonicalUrl,
                    firstSync = bridge.lastSyncSec == null,
                )
        } catch (e: Exception) {
            // Exceptions without a message fall back to the exception class name.
            val err = e.message ?: e.javaClass.simpleName
            // The lambda copies from the state it receives rather than the snapshot read above.
            store.update { s ->
                s.copy(bridges = s.bridges.map { if (it.id == bridgeId) it.copy(lastSyncSec = nowSec, lastStatus = "Error: $err") else it })
            }
            return BridgeSyncSummary(bridgeId, bridge.platform, 0, 0, 0, err)
        }

        // 2. Publish new posts
        val alreadySeen = bridge.bridgedPosts.map { it.fingerprint }.toMutableSet()
        // Records and the seen-set grow only on successful publishes, so a repeated fingerprint
        // later in the same batch counts as skipped.
        val newRecords = mutableListOf<DesktopBridgedPostRecord>()
        var postsSkipped = 0
        var postsPublished = 0

        val signer = DesktopLocalKeySigner(bridge.nostrPubkeyHex, vault)

        // Oldest first, so notes go out in source order.
        val postsToProcess = profileData.posts.sortedBy { it.createdAtSec }

        for (rawPost in postsToProcess) {
            if (rawPost.fingerprint in alreadySeen) {
                postsSkipped++
                continue
            }

            // Upload up to 4 images to Blossom
            val uploadedMedia = mutableListOf<UploadedBridgeMedia>()
            // Uploads need no override, at least one image URL and at least one configured Blossom
            // server.
            if (fetchBridgeOverride == null && rawPost.imageUrls.isNotEmpty() && state.blossomServers.isNotEmpty()) {
                val stagingDir = File(storagePaths.cacheDir, "bridge-staging").also { it.mkdirs() }
                // With six image URLs only the first four are tried; runCatching drops any image
                // that fails, and the note is built with the rest.
                for (imgUrl in rawPost.imageUrls.take(4)) {
                    runCatching {
                        val tmpFile = bridgeFetcher.downloadImageToFile(imgUrl, stagingDir)
                        try {
                            val blob = uploadFileToBlossom(tmpFile)
                            uploadedMedia.add(
                                UploadedBridgeMedia(
                                    url = blob.url,
                                    sha256 = blob.sha256,
                                    mime = blob.mime,
                                    sizeBytes = blob.sizeBytes,
                                )
                            )
                        } finally {
                            // The staged file is removed whether or not the upload threw.
                            tmpFile.delete()
                        }
                    }
                }
            }

            val unsigned = FacebookBridgeNoteBuilder.buildNote(
                authorPubkeyHex = bridge.nostrPubkeyHex,
                post = rawPost,
                media = uploadedMedia,
                includeSourceLink = bridge.includeSourceLink,
                nowSec = nowSec,
            )

            // A blank note is neither counted nor recorded, so the post is tried again on the next
            // sync.
            if (unsigned.content.isBlank()) continue

            // A signing failure throws out of syncBridgeNow before the final state update.
            val signed = signer.signEvent(unsigned).getOrThrow()
            val report = publishEvent(signed, state)
            // A failed publish leaves the fingerprint unrecorded, so it is retried next sync and
            // counts as neither published nor skipped.
            if (report.succeeded) {
                postsPublished += 1
                alreadySeen += rawPost.fingerprint
                newRecords += DesktopBridgedPostRecord(
                    fingerprint = rawPost.fingerprint,
                    nostrEventId = signed.id,
                    sourceCreatedAtSec = rawPost.createdAtSec,
                    syncedAtSec = nowSec,
                    textPreview = rawPost.text.take(120),
                    mediaCount = uploadedMedia.size,
                    permalinkUrl = rawPost.permalinkUrl,
                )
            }
        }

        // 3. Update state
        val summaryMsg = "Synced ${profileData.posts.size} fetched · $postsPublished published · $postsSkipped skipped"
        // New records are appended to the stored list (the latest 500 kept), and blank profile
        // fields keep their old values.
        store.update { s -> syncBridgeNowState(bridgeId, profileData, nowSec, summaryMsg, newRecords, s) }

        // Counts need not add up: 10 fetched with 7 seen, 2 published and 1 failed gives "Synced
        // 10 fetched · 2 published · 7 skipped".
        return BridgeSyncSummary(
            bridgeId = bridgeId,
            platform = bridge.platform,
            postsFetched = profileData.posts.size,
            postsPublished = postsPublished,
            postsSkipped = postsSkipped,
        )
    }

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
            platform = platform,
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
            authorPubkeyHex = pubkey,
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

    fun buildUnsignedEventForNote(
        note: DesktopScheduledNoteRecord,
        nowSec: Long = System.currentTimeMillis() / 1000,
    ): UnsignedEvent {
        // Build content with extra media links
        val bodyParts = mutableListOf<String>()
        if (note.content.isNotBlank()) bodyParts.add(note.content.trim())
        // URLs already present in the text are not appended again; this is a plain substring check
        // on the untrimmed content.
        val extraMedia = note.mediaUrls.filter { url -> note.content.contains(url).not() }
        if (extraMedia.isNotEmpty()) bodyParts.add(extraMedia.joinToString("\n"))
        val fullContent = bodyParts.joinToString("\n\n").trim()

        val tags = mutableListOf<JsonElement>()

        // Poll tags
        val isPoll = note.pollEnabled && note.pollOptions.size >= 2
        // A poll needs at least two options; with one option the note becomes a plain kind 1 event
        // with no option or polltype tags.
        if (isPoll) {
            note.pollOptions.forEachIndexed { idx, opt ->
                tags.add(JsonArray(listOf(JsonPrimitive("option"), JsonPrimitive("opt_${idx + 1}"), JsonPrimitive(opt))))
            }
            val pollType = if (note.pollMultiple) Nip88.PollType.MULTIPLECHOICE else Nip88.PollType.SINGLECHOICE
            tags.add(JsonArray(listOf(JsonPrimitive("polltype"), JsonPrimitive(pollType.name.lowercase()))))
        }

        // Content warning
        if (note.contentWarning.isNotBlank()) {
            tags.add(JsonArray(listOf(JsonPrimitive("content-warning"), JsonPrimitive(note.contentWarning))))
        }

        // Media tags
        val stateBlobs = store.read().mediaBlobs.associateBy { it.url }
        for (url in note.mediaUrls) {
            val blob = stateBlobs[url]
            val parsed = BlossomLinkParser.parse(url)
            val mediaParts = mutableListOf("imeta", "url $url")
            // Stored blob metadata wins over values parsed from the URL, and each field falls back
            // on its own.
            val mime = blob?.mime ?: parsed?.guessedMime
            if (mime.isNullOrBlank().not()) mediaParts.add("m $mime")
            val sha = blob?.sha256 ?: parsed?.sha256
            if (sha.isNullOrBlank().not()) mediaParts.add("x $sha")
            // Size comes only from the store, and a zero or negative size is left out.
            if (blob != null && blob.sizeBytes > 0) mediaParts.add("size ${blob.sizeBytes}")
            tags.add(JsonArray(mediaParts.map { JsonPrimitive(it) }))
        }

        // Auto-extract hashtags
        val seenTags = linkedSetOf<String>()
        // Tags are lowercased into an insertion-ordered set, so "#Art", "#art" and an extra "ART"
        // give a single t tag.
        for (match in HASHTAG_REGEX.findAll(fullContent)) {
            seenTags += match.groupValues[1].lowercase()
        }
        for (t in note.extraHashtags) {
            if (t.isNotBlank()) seenTags += t.lowercase()
        }
        for (t in seenTags) {
            tags.add(JsonArray(listOf(JsonPrimitive("t"), JsonPrimitive(t))))
        }

        return UnsignedEvent(
            pubkey = note.authorPubkeyHex,
            createdAt = nowSec,
            kind = if (isPoll) 1068 else 1,
            tags = tags,
            content = fullContent,
        )
    }

    suspend fun publishScheduledNoteNow(
        noteId: String,
        nowSec: Long = System.currentTimeMillis() / 1000,
    ): DesktopPublishReport {
        val state = store.read()
        val record = state.scheduledNotes.firstOrNull { it.id == noteId }
            ?: throw IllegalArgumentException("Scheduled note not found: $noteId")

        val signer = if (vault.getPrivateKey(record.authorPubkeyHex) != null) {
            DesktopLocalKeySigner(record.authorPubkeyHex, vault)
        } else {
            ensureActiveSigner()
        }
        // The event is authored by whichever key actually signs it
        val unsigned = buildUnsignedEventForNote(record.copy(authorPubkeyHex = signer.pubkey), nowSec)
        // A signing failure throws here, before anything is published or the note's status
        // changes.
        val signed = signer.signEvent(unsigned).getOrThrow()
        val report = publishEvent(signed, state)

        store.update { s ->
            s.copy(
                scheduledNotes = s.scheduledNotes.map { note ->
                    if (note.id == noteId) {
                        // Only the note with the matching id changes; all other notes pass through
                        // as they are.
                        if (report.succeeded) {
                            note.copy(status = "PUBLISHED", publishedEventId = signed.id, lastError = null)
                        } else {
                            // For example, two rejections and one failure give "No relay accepted
                            // (2 rejected, 1 failed)".
                            note.copy(
                                status = "FAILED",
                                lastError = "No relay accepted (${report.rejectedRelays.size} rejected, ${report.failedRelays.size} failed)",
                            )
                        }
                    } else note
                },
            )
        }

        return report
    }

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
            publishedScheduledNotes = publishedScheduled,
            failedScheduledNotes = failedScheduled,
            triggeredDms = if (markedHeartbeat) 1 else 0,
            publishedDmsNotes = publishedDms,
            syncedBridges = bridgesSynced,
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
            kind = KIND_BLOSSOM_SERVERS,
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
        newRecords: List<DesktopBridgedPostRecord>,
        s: DesktopAppStateData
    ): DesktopAppStateData {
        // Only the bridge with a matching id changes. For example, 498 stored posts plus 5 new
        // ones make 503, so the oldest 3 are dropped.
        val updatedBridges = s.bridges.map { b ->
            if (b.id == bridgeId) b.copy(
                displayName = profileData.name.ifBlank { b.displayName },
                bio = profileData.bio.ifBlank { b.bio },
                lastSyncSec = nowSec,
                lastStatus = statusMsg,
                bridgedPosts = (b.bridgedPosts + newRecords).takeLast(500)
            ) else b
        }
        return s.copy(bridges = updatedBridges)
    }

    companion object {
        /**
         * The lookbehind blocks matches inside words, so "a#b" yields nothing while "#Kotlin"
         * captures "Kotlin". Names run from 1 to 64 characters.
         */
        private val HASHTAG_REGEX = Regex("(?<![A-Za-z0-9_])#([A-Za-z0-9_]{1,64})")
        const val KIND_BLOSSOM_SERVERS = 10_063
    }
}
