/*
 * Finds a local Tor proxy by trying to connect: the configured host/port first, then the usual
 * SOCKS ports 9050 (tor daemon) and 9150 (Tor Browser) on 127.0.0.1.
 */
package social.tbone.platform.desktop

import java.net.InetSocketAddress
import java.net.Socket
import social.tbone.platform.TorProxyEndpoint

class DesktopTorProxyProvider(
    var configuredHost: String = "127.0.0.1",
    var configuredPort: Int = 9050,
) {
    fun detectLocalTor(timeoutMs: Int = 1000): TorProxyEndpoint? =
        listOf(configuredHost to configuredPort, "127.0.0.1" to 9050, "127.0.0.1" to 9150)
            .distinct()
            .firstOrNull { (host, port) ->
                runCatching { Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) } }.isSuccess
            }
            ?.let { (host, port) -> TorProxyEndpoint(TorProxyEndpoint.Protocol.SOCKS5, host, port) }
}
