/*
 * Forwards a linked-media download request to the server engine's download-and-upload call.
 */
package social.tbone.alpine

import social.tbone.media.LinkedMediaDownloadRequest

internal suspend fun downloadMediaBlob(server: TPostAlpineServer, request: LinkedMediaDownloadRequest) =
    server.engine.downloadLinkedMediaAndUpload(request)
