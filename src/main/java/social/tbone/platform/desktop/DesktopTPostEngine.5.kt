/*
 * Pulls posts from the external profile linked to a bridge, turns the unseen ones into signed
 * notes, publishes them and records the outcome in the persisted desktop state. syncBridgeNow
 * reads the state once, configures the relay client from the security settings, then fetches
 * profile data. It walks the posts oldest first, optionally uploading images to Blossom, then
 * building, signing and publishing each note. It finishes with one state update, or with an
 * error-only update if the fetch fails.
 */
package social.tbone.platform.desktop

import java.io.File
import social.tbone.bridge.BridgePlatform
import social.tbone.bridge.FacebookBridgeNoteBuilder
import social.tbone.bridge.FacebookProfileData
import social.tbone.bridge.SocialBridgeFetcher
import social.tbone.bridge.UploadedBridgeMedia

class DesktopTPostEngine(
    private val storagePaths: DesktopStoragePaths,
    private val relayPublisher: DesktopRelayPublisher,
    private val bridgeFetcher: SocialBridgeFetcher,
    private val fetchBridgeOverride: (suspend (BridgePlatform, String) -> FacebookProfileData)?,
    private val vault: DesktopKeyVault,
    private val store: DesktopStateStore,
) : AutoCloseable {
    companion object

    suspend fun syncBridgeNow(bridgeId: String): BridgeSyncSummary {
        val state = store.read()
        val bridge = state.bridges.firstOrNull { it.id == bridgeId }
            ?: throw IllegalArgumentException("Bridge not found: $bridgeId")

        // A single timestamp serves as lastSyncSec, every record's publishedAtSec and the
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
                s.copy(bridges = s.bridges.map { if (it.id == bridgeId) it.copy(lastSyncSec = nowSec, lastSyncSummary = "Error: $err") else it })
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
                    eventId = signed.id,
                    sourceCreatedAtSec = rawPost.createdAtSec,
                    publishedAtSec = nowSec,
                    text = rawPost.text.take(120),
                    imageCount = uploadedMedia.size,
                    permalink = rawPost.permalinkUrl,
                )
            }
        }

        // 3. Update state
        val summaryMsg = "Synced ${profileData.posts.size} fetched · $postsPublished published · $postsSkipped skipped"
        // New records are appended to the stored list, and null profile fields keep their old
        // values.
        store.update { s ->
            s.copy(
                bridges = s.bridges.map { b ->
                    if (b.id != bridgeId) return@map b
                    b.copy(
                        lastSyncSec = nowSec,
                        lastSyncSummary = summaryMsg,
                        bridgedPosts = b.bridgedPosts + newRecords,
                        profileName = profileData.displayName ?: b.profileName,
                        profilePictureUrl = profileData.profilePictureUrl ?: b.profilePictureUrl,
                    )
                }
            )
        }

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
}
