/*
 * Manages a per-namespace library of Blossom blobs by combining a state store, an HTTP client
 * builder from the relay publisher and a media downloader. Links are written straight into the
 * store without any network call. Probing, downloading and mirroring read the stored security
 * settings first, so the Tor requirement and custom Tor host and port shape every request.
 * Downloaded media is handed to the upload function, and mirror results are merged back into the
 * store through update.
 */
package social.tbone.platform.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import social.tbone.media.BlossomLinkParser
import social.tbone.media.LinkedMediaDownloadRequest
import social.tbone.media.LinkedMediaDownloadStage
import social.tbone.media.LinkedMediaInfo
import social.tbone.media.blossom.BlossomAuth
import social.tbone.media.blossom.BlossomServerUrl

class DesktopTPostEngine(private val namespace: String = "default") : AutoCloseable {

    val store = DesktopStateStore(namespace = namespace)

    val relayPublisher = DesktopRelayPublisher()

    val mediaDownloader: DesktopMediaDownloader = DesktopMediaDownloader()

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
            val scheme = if (it.protocol.name.equals("HTTP", ignoreCase = true)) "http" else "socks5h"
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
            enforceTor = state.security.torRequired,
            customHost = state.security.customTorHost,
            customPort = state.security.customTorPort,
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
            verb = "upload",
            content = "Mirror ${blob.filename}",
            blobSha256 = blob.sha256,
            sizeBytes = blob.sizeBytes.takeIf { it > 0 },
            servers = listOf(target),
        )

        val http = relayPublisher.buildClient(
            enforceTor = state.security.torRequired,
            customHost = state.security.customTorHost,
            customPort = state.security.customTorPort,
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

    companion object
}
