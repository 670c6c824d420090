/*
 * Delegates publishing of the Blossom server list entirely to the server engine.
 */
package social.tbone.alpine

internal suspend fun publishBlossomServerList(server: TPostAlpineServer) =
    server.engine.publishBlossomServerList()
