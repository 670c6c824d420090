/*
 * Deletes a blob by sha256 through the engine, passing the removeFromServer flag along.
 */
package social.tbone.alpine

internal suspend fun deleteBlob(server: TPostAlpineServer, input: TPostAlpineServer.DeleteBlobInput) =
    server.engine.deleteBlob(input.sha256, input.removeFromServer)
