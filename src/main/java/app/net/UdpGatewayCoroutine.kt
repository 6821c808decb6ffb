/*
 * Handles one UDP packet read from the tunnel. The service relays it, and any Exception on that
 * path is logged and answered with an ICMP Port Unreachable reply.
 */
package app.net

import android.util.Log
import io.qualetec.android.service.VpnTunnelService
import java.io.FileOutputStream

// Tries the gateway UDP relay; on failure responds with ICMP Port Unreachable
internal suspend fun udpGateway(
    service: VpnTunnelService,
    input: ByteArray,
    bytesRead: Int,
    packetBuf: ByteArray,
    fd: Int,
    devId: ByteArray,
    outputStream: FileOutputStream,
    gwAddr: ByteArray,
    gwPort: Int
) {
    try {
        service.routeUdpThroughGateway(input, bytesRead, packetBuf, fd, devId, outputStream)
    } catch (e: Exception) {
        Log.w("VpnTunnelService", "❌ UDP Gateway failed: ${e.message}")
        // gwAddr and gwPort are used only here, to build the unreachable reply.
        service.icmpPortUnreachable(gwAddr, gwPort, input, packetBuf, outputStream)
    }
}
