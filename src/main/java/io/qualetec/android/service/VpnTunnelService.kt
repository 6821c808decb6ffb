package io.qualetec.android.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import app.net.TunnelStarter
import app.net.fetchVpnPlan
import app.net.preWarmOne
import app.net.throttleDelay
import app.net.udpGateway
import io.qualetec.android.Prefs
import io.qualetec.android.httpJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/** The VPN: the plan's throttle, a node from the backend, a pinned TLS tunnel to it, and UDP through its gateway. */
class VpnTunnelService : VpnService() {
    val prefs by lazy { Prefs(this) }
    var currentThrottle: Throttle? = null
    private val scope = MainScope()
    private val warm = ConcurrentHashMap<String, SSLSocket>()
    private var gateway: InetSocketAddress? = null
    private var tun: ParcelFileDescriptor? = null

    /** Token bucket: [rate] bytes per second, [tokens] left, refilled since [lastMillis]. */
    class Throttle(val rate: Long, var tokens: Double, var lastMillis: Long)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val country = intent?.getStringExtra(EXTRA_COUNTRY)
        val region = intent?.getStringExtra(EXTRA_REGION)
        scope.launch {
            try {
                val rate = RATES[fetchVpnPlan()] ?: FREE_RATE
                currentThrottle = Throttle(rate, rate.toDouble(), System.currentTimeMillis())
                val node = withContext(Dispatchers.IO) {
                    val query = "country=${enc(country)}" + (region?.let { "&region=${enc(it)}" } ?: "")
                    httpJson("${prefs.backendUrl}/api/vpn/node?$query", prefs.token).also {
                        gateway = InetSocketAddress(it.getString("gateway_host"), it.getInt("gateway_port"))
                    }
                }
                val host = node.getString("host")
                val port = node.getInt("port")
                preWarmOne(this@VpnTunnelService, host, port, node.getString("sni"), node.getString("fingerprint"), "$host:$port")
                TunnelStarter(this@VpnTunnelService, host, port.toString(), node.getString("tunnel_key")).start()
            } catch (e: Exception) {
                // Once the service is destroyed (scope cancelled), what its closing sockets throw is no failure.
                if (isActive) {
                    Log.e(TAG, "VPN stopped: $e", e)
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        warm.values.forEach { it.close() }
        tun?.close()
        super.onDestroy()
    }

    suspend fun resolveVpnPlan(): String = fetchVpnPlan(this)

    /** Opens TLS to [host]:[port] with [sni], accepts only the certificate whose SHA-256 is [fingerprint] (hex), keeps it as [tag]. */
    suspend fun preWarmOne(host: String, port: Int, sni: String, fingerprint: String, tag: String) = withContext(Dispatchers.IO) {
        val pin = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val actual = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString("") { "%02x".format(it) }
                if (!actual.equals(fingerprint, ignoreCase = true)) throw CertificateException("Server certificate $actual is not the pinned $fingerprint")
            }
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pin), null) }
        val raw = Socket().apply { connect(InetSocketAddress(host, port), 10_000) }
        val socket = context.socketFactory.createSocket(raw, sni, port, true) as SSLSocket
        socket.startHandshake()
        warm.put(tag, socket)?.close()
    }

    /** Opens the tunnel on the warm socket to the server, builds the interface and carries packets both ways until either side ends. */
    suspend fun runTunnel(serverHost: String, serverPort: String, tunnelKey: String) = withContext(Dispatchers.IO) {
        val socket = warm["$serverHost:$serverPort"] ?: throw IOException("No warm connection to $serverHost:$serverPort")
        val toServer = DataOutputStream(socket.outputStream.buffered())
        val fromServer = DataInputStream(socket.inputStream.buffered())
        toServer.write("KEY $tunnelKey\n".toByteArray())
        toServer.flush()
        val reply = generateSequence { fromServer.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")
        val parts = reply.split(' ')
        if (parts[0] != "OK") throw IOException("Tunnel refused: $reply")
        // The app's own sockets (tunnel, gateway) stay outside the VPN.
        val pfd = Builder().setSession("Qualetec").addDisallowedApplication(packageName)
            .addAddress(InetAddress.getByName(parts[1]), parts[2].toInt())
            .addRoute(InetAddress.getByAddress(ByteArray(4)), 0)
            .establish() ?: throw IllegalStateException("VPN permission not granted")
        tun = pfd
        val tunIn = FileInputStream(pfd.fileDescriptor).channel
        val tunOut = FileOutputStream(pfd.fileDescriptor)
        val devId = (prefs.deviceId ?: "").toByteArray()
        val gw = gateway!!
        coroutineScope {
            launch {
                val buf = ByteArray(PACKET_MAX)
                while (true) {
                    val n = runInterruptible { tunIn.read(ByteBuffer.wrap(buf)) }
                    throttleDelay(this@VpnTunnelService, n)
                    if (buf[0].toInt() shr 4 == 4 && buf[9].toInt() == 17) {
                        // The gateway may take its time-out to answer: each datagram waits on its own.
                        // -1: the relay writes its answer through tunOut and needs no descriptor number.
                        val input = buf.copyOf(n)
                        launch { udpGateway(this@VpnTunnelService, input, n, ByteArray(PACKET_MAX), -1, devId, tunOut, gw.address.address, gw.port) }
                    } else {
                        toServer.writeShort(n)
                        toServer.write(buf, 0, n)
                        toServer.flush()
                    }
                }
            }
            val packet = ByteArray(0xffff)
            while (true) {
                val n = fromServer.readUnsignedShort()
                fromServer.readFully(packet, 0, n)
                throttleDelay(this@VpnTunnelService, n)
                tunOut.write(packet, 0, n)
            }
        }
    }

    /** Sends the UDP datagram in [input] with [devId] to the server's gateway and writes its reply to the tun as an IPv4/UDP packet. */
    fun routeUdpThroughGateway(input: ByteArray, bytesRead: Int, packetBuf: ByteArray, fd: Int, devId: ByteArray, outputStream: FileOutputStream) {
        val ihl = (input[0].toInt() and 0x0f) * 4
        val payload = bytesRead - ihl - 8
        val request = ByteBuffer.allocate(7 + devId.size + payload).put(devId.size.toByte()).put(devId)
            .put(input, 16, 4).put(input, ihl + 2, 2).put(input, ihl + 8, payload).array()
        val reply = DatagramPacket(ByteArray(0xffff), 0xffff)
        DatagramSocket().use {
            it.soTimeout = GATEWAY_TIMEOUT_MS
            it.connect(gateway)
            it.send(DatagramPacket(request, request.size))
            it.receive(reply)
        }
        val data = reply.data
        val length = reply.length - 6
        val total = 28 + length
        ByteBuffer.wrap(packetBuf).put(ipv4Header(total, 17, data, 0, input, 12))
            .put(data, 4, 2).put(input, ihl, 2).putShort((8 + length).toShort()).putShort(0).put(data, 6, length)
        // The UDP checksum covers the pseudo header: both addresses, the protocol and the UDP length.
        val sum = checksum(packetBuf, 20, 8 + length, onesSum(packetBuf, 12, 8, 17 + 8 + length))
        putShort(packetBuf, 26, if (sum == 0) 0xffff else sum)
        outputStream.write(packetBuf, 0, total)
    }

    /** Writes to the tun an ICMP port unreachable (type 3 code 3) from [gwAddr] quoting the IP header and 8 bytes of [input]. */
    fun icmpPortUnreachable(gwAddr: ByteArray, gwPort: Int, input: ByteArray, packetBuf: ByteArray, outputStream: FileOutputStream) {
        val quoted = (input[0].toInt() and 0x0f) * 4 + 8
        val total = 28 + quoted
        ByteBuffer.wrap(packetBuf).put(ipv4Header(total, 1, gwAddr, 0, input, 12)).put(3).put(3).putShort(0).putInt(0)
            .put(input, 0, quoted)
        putShort(packetBuf, 22, checksum(packetBuf, 20, 8 + quoted))
        Log.d(TAG, "UDP gateway port $gwPort failed: ICMP port unreachable to the tun")
        outputStream.write(packetBuf, 0, total)
    }

    companion object {
        const val EXTRA_COUNTRY = "country"
        const val EXTRA_REGION = "region"
        private const val TAG = "VpnTunnelService"
        private const val PACKET_MAX = 32767
        private const val GATEWAY_TIMEOUT_MS = 5000

        /** Bytes per second by plan: premium is unlimited, basic 10 Mbit/s, any other plan 1 Mbit/s. */
        private val RATES = mapOf("premium" to Long.MAX_VALUE, "basic" to 1_250_000L)
        private const val FREE_RATE = 125_000L

        private fun enc(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

        /** An IPv4 header (no options, TTL 64) with its checksum, from and to the 4-byte addresses at the given offsets. */
        private fun ipv4Header(total: Int, protocol: Int, src: ByteArray, srcAt: Int, dst: ByteArray, dstAt: Int): ByteArray {
            val header = ByteBuffer.allocate(20).put(0x45).put(0).putShort(total.toShort()).putInt(0).put(64)
                .put(protocol.toByte()).putShort(0).put(src, srcAt, 4).put(dst, dstAt, 4).array()
            putShort(header, 10, checksum(header, 0, 20))
            return header
        }

        /** The Internet checksum (RFC 1071) of [length] bytes from [from], adding the partial sum [initial]. */
        private fun checksum(buf: ByteArray, from: Int, length: Int, initial: Int = 0) = onesSum(buf, from, length, initial).inv() and 0xffff

        private fun onesSum(buf: ByteArray, from: Int, length: Int, initial: Int = 0): Int {
            var sum = initial
            for (i in from until from + length step 2) {
                sum += (buf[i].toInt() and 0xff shl 8) + if (i + 1 < from + length) buf[i + 1].toInt() and 0xff else 0
            }
            while (sum > 0xffff) sum = (sum and 0xffff) + (sum shr 16)
            return sum
        }

        private fun putShort(buf: ByteArray, at: Int, value: Int) {
            buf[at] = (value shr 8).toByte()
            buf[at + 1] = value.toByte()
        }
    }
}
