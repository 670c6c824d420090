/*
 * Fixed values shared by the engine: the relay list a new install starts with.
 */
package social.tbone

object Tunables {
    val NEW_INSTALL_RELAYS: List<String> = listOf(
        "wss://relay.damus.io",
        "wss://nos.lol",
        "wss://relay.primal.net",
    )
}
