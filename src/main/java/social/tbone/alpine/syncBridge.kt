/*
 * Triggers an immediate bridge sync on the engine for the input's id.
 */
package social.tbone.alpine

internal suspend fun syncBridge(server: TPostAlpineServer, input: TPostAlpineServer.IdInput) =
    server.engine.syncBridgeNow(input.id)
