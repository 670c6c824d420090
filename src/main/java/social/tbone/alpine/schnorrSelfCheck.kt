/*
 * Runs the engine's Schnorr self-check on the given pubkey, or the no-argument check when the
 * input is null or its pubkey is blank.
 */
package social.tbone.alpine

internal suspend fun schnorrSelfCheck(
    server: TPostAlpineServer,
    input: TPostAlpineServer.PubkeyInput?,
): Result<String> =
    input
        ?.takeIf { it.pubkeyHex.isNotBlank() }
        ?.let { server.engine.runSchnorrSelfCheck(it.pubkeyHex) }
        ?: server.engine.runSchnorrSelfCheck()
