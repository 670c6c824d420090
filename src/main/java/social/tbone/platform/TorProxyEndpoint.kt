/*
 * A local Tor proxy found listening: its protocol, host and port.
 */
package social.tbone.platform

data class TorProxyEndpoint(val protocol: Protocol, val host: String, val port: Int) {
    enum class Protocol { SOCKS5, HTTP }
}
