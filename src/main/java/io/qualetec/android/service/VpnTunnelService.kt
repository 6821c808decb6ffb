package io.qualetec.android.service

import android.content.Intent
import android.net.VpnService
import app.net.fetchVpnPlan
import io.qualetec.android.Prefs
import java.io.FileOutputStream

/** The VPN: the plan's throttle, a node from the backend, a pinned TLS tunnel to it, and UDP through its gateway. */
class VpnTunnelService : VpnService() {
    val prefs by lazy { Prefs(this) }
    var currentThrottle: Throttle? = null

    /** Token bucket: [rate] bytes per second, [tokens] left, refilled since [lastMillis]. */
    class Throttle(val rate: Long, var tokens: Double, var lastMillis: Long)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = throw NotImplementedError()

    suspend fun resolveVpnPlan(): String = fetchVpnPlan(this)

    suspend fun preWarmOne(host: String, port: Int, sni: String, fingerprint: String, tag: String): Unit = throw NotImplementedError()

    suspend fun runTunnel(serverHost: String, serverPort: String, tunnelKey: String): Unit = throw NotImplementedError()

    fun routeUdpThroughGateway(input: ByteArray, bytesRead: Int, packetBuf: ByteArray, fd: Int, devId: ByteArray, outputStream: FileOutputStream): Unit =
        throw NotImplementedError()

    fun icmpPortUnreachable(gwAddr: ByteArray, gwPort: Int, input: ByteArray, packetBuf: ByteArray, outputStream: FileOutputStream): Unit =
        throw NotImplementedError()

    companion object {
        const val EXTRA_COUNTRY = "country"
        const val EXTRA_REGION = "region"
    }
}
