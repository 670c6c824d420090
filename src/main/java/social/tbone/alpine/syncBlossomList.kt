/*
 * Syncs the Blossom list through the engine, passing null when the input server is blank.
 */
package social.tbone.alpine

internal suspend fun syncBlossomList(server: TPostAlpineServer, input: TPostAlpineServer.ServerInput) =
    server.engine.syncBlossomList(input.server.takeIf { it.isNotBlank() })
