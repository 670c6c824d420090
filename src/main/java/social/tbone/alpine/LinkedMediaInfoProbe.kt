/*
 * Passes the probe input's URL to the server's engine and returns the linked-media info it
 * reports.
 */
package social.tbone.alpine

import social.tbone.media.LinkedMediaInfo

suspend fun TPostAlpineServer.fetchLinkedMediaInfo(input: TPostAlpineServer.LinkedDownloadProbeInput): LinkedMediaInfo {
    return engine.probeLinkedMedia(input.url)
}
