/*
 * Hands the input id to the engine's immediate scheduled-note publishing call.
 */
package social.tbone.alpine

internal suspend fun publishScheduledNote(server: TPostAlpineServer, input: TPostAlpineServer.IdInput) =
    server.engine.publishScheduledNoteNow(input.id)
