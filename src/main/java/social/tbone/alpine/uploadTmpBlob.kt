/*
 * Uploads a temporary file to the named target server through the engine.
 */
package social.tbone.alpine

import java.io.File

internal suspend fun uploadTmpBlob(server: TPostAlpineServer, tmpFile: File, targetServer: String) =
    server.engine.uploadFileToBlossom(tmpFile, targetServer)
