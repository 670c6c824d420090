/*
 * Mirrors the blob with the input's sha256 to the input's targetServer through the engine.
 */
package social.tbone.alpine

internal suspend fun mirrorBlob(server: TPostAlpineServer, input: TPostAlpineServer.MirrorInput) =
    server.engine.mirrorBlob(input.sha256, input.targetServer)
