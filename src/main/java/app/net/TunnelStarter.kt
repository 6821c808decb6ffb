/*
 * Starts the VPN tunnel by passing the server host, port and key to the service.
 */
package app.net

import io.qualetec.android.service.VpnTunnelService

internal class TunnelStarter(private val service: VpnTunnelService, val serverHost: String, val serverPort: String, val tunnelKey: String) {

    suspend fun start() {
        service.runTunnel(serverHost, serverPort, tunnelKey)
    }
}
