/*
 * Drives VpnTunnelService under Robolectric with the stubs and the TunDevice shadow. Tests write
 * hand-built IPv4 packets into the tun's network side with exchange and check the packet the app
 * writes back, including its checksums via sum. They cover ICMP echo, UDP through the gateway,
 * ICMP port unreachable once the gateway is closed, a wrong server fingerprint, the throttle delay
 * and the plan lookup. stop resets TunDevice so each test waits for a tun it established itself.
 */
package io.qualetec.android.service

import android.content.Intent
import android.os.Looper
import android.view.View
import app.net.fetchVpnPlan
import app.net.throttleDelay
import io.qualetec.android.AppHost
import io.qualetec.android.R
import io.qualetec.android.signIn
import io.qualetec.stubs.Stubs
import io.qualetec.stubs.TunDevice
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class VpnTunnelServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stubs = Stubs().apply { pointAt(app) }
    /**
     * Raw address bytes, used by ip() as both source and destination.
     */
    private val lo = InetAddress.getLoopbackAddress().address

    @After fun stop() {
        stubs.stop()
        TunDevice.reset()
    }

    private fun signIn() = stubs.signIn("basic@example.com")

    private fun start(intent: Intent = Intent().putExtra("country", "DE")) =
        Robolectric.buildService(VpnTunnelService::class.java, intent).create().startCommand(0, 1).get()

    private fun until(done: () -> Boolean) {
        // 400 polls of 25 ms, about ten seconds, idling the main looper between polls.
        repeat(400) { if (done()) return; Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        error("timed out")
    }

    /** Writes [packet] to the tun; returns the next packet the app writes there. */
    private fun exchange(packet: ByteArray): ByteArray {
        until { TunDevice.device != null }
        // The timeout makes a missing reply fail the test instead of blocking forever.
        val tun = TunDevice.device!!.apply { soTimeout = 10_000 }
        tun.send(DatagramPacket(packet, packet.size))
        val reply = DatagramPacket(ByteArray(2000), 2000)
        tun.receive(reply)
        return reply.data.copyOf(reply.length)
    }

    /**
     * A 20-byte header: 0x45 for version 4 with five header words, total length, zero id and
     * flags, TTL 64, the protocol, a zero checksum, then the addresses; a 9-byte body gives total
     * length 29.
     */
    private fun ip(proto: Int, body: ByteArray) = ByteBuffer.allocate(20 + body.size).put(0x45).put(0)
        .putShort((20 + body.size).toShort()).putInt(0).put(64).put(proto.toByte()).putShort(0).put(lo).put(lo).put(body).array()

    private fun udp(port: Int) =
        ip(17, ByteBuffer.allocate(10).putShort(4000).putShort(port.toShort()).putShort(10).putInt(0x6869).array())

    /** The folded ones' complement sum: 0xffff over data with a valid checksum. */
    private fun sum(b: ByteArray, from: Int, to: Int, start: Int = 0): Int {
        var s = start
        // Adds big-endian 16-bit words, padding an odd last byte with a zero low byte.
        for (i in from until to step 2) s += (b[i].toInt() and 0xff shl 8) + if (i + 1 < to) b[i + 1].toInt() and 0xff else 0
        // Folds carries back in; for example 0x1fffe becomes 0xfffe + 1 = 0xffff.
        while (s > 0xffff) s = (s and 0xffff) + (s shr 16)
        return s
    }

    @Test
    fun pingFromConnectControlComesBack() {
        signIn()
        ShadowVpnService.setPrepareResult(null)
        AppHost().launch().top.findViewById<View>(R.id.vpnConnect).performClick()
        start(shadowOf(app).nextStartedService)
        // ICMP type 8 code 0 with a zero checksum, id 7, sequence 1 and one data byte 42.
        val reply = exchange(ip(1, byteArrayOf(8, 0, 0, 0, 0, 7, 0, 1, 42)))
        // Skipping the IP header and the checksum bytes leaves type 0, code 0, and the same id,
        // sequence and data.
        assertEquals(listOf(0, 0, 0, 7, 0, 1, 42), reply.drop(20).filterIndexed { i, _ -> i !in 2..3 }.map { it.toInt() })
        assertEquals(0xffff, sum(reply, 20, reply.size))
    }

    @Test
    fun udpGoesThroughGatewayOrComesBackPortUnreachable() {
        signIn()
        val echo = DatagramSocket(0, InetAddress.getLoopbackAddress())
        thread { val p = DatagramPacket(ByteArray(99), 99); echo.receive(p); echo.send(p) }
        start()
        val reply = exchange(udp(echo.localPort))
        // The reply swaps the ports and keeps the length and payload.
        assertEquals(listOf(echo.localPort, 4000, 10, 0x6869), listOf(20, 22, 24, 28).map { ByteBuffer.wrap(reply).getShort(it).toInt() and 0xffff })
        assertEquals(0xffff, sum(reply, 0, 20))
        // The start value is the UDP pseudo-header: both addresses, protocol 17 and the UDP length
        // 10.
        assertEquals(0xffff, sum(reply, 20, 30, sum(reply, 12, 20) + 17 + 10))
        stubs.vpn.gateway.close()
        val sent = udp(echo.localPort)
        val icmp = exchange(sent)
        // Protocol 1 with ICMP type 3 and code 3, port unreachable.
        assertEquals(listOf(1, 3, 3), listOf(icmp[9], icmp[20], icmp[21]).map { it.toInt() })
        // After the 8-byte ICMP header the reply quotes the sent IP header and the first 8 bytes
        // of its datagram.
        assertEquals(sent.take(28), icmp.drop(28))
        assertEquals(0xffff, sum(icmp, 20, icmp.size))
    }

    @Test
    fun wrongFingerprintStopsStart() {
        signIn()
        // A fingerprint that does not match the VPN server must make the service stop before any
        // tun is established.
        stubs.backend.vpnServer!!.put("fingerprint", "00".repeat(32))
        val service = start()
        until { shadowOf(service).isStoppedBySelf }
        assertNull(TunDevice.device)
    }

    @Test
    fun throttleWaitsOnlyBeyondTheBudget() = runBlocking {
        val service = VpnTunnelService()
        suspend fun took(bytes: Int) = System.nanoTime().let { throttleDelay(service, bytes); (System.nanoTime() - it) / 1_000_000 }
        service.currentThrottle = VpnTunnelService.Throttle(1000, 1000.0, System.currentTimeMillis())
        assertTrue(took(600) < 200)
        // Within the budget 600 bytes pass at once, while a further 900 bytes must wait between
        // 450 and 1500 ms.
        assertTrue(took(900) in 450..1500)
        service.currentThrottle = VpnTunnelService.Throttle(Long.MAX_VALUE, 0.0, 0)
        // With a Long.MAX_VALUE first field, even 1 GiB passes without a noticeable wait.
        assertTrue(took(1 shl 30) < 200)
    }

    @Test
    fun planIsFreeWithoutValidSession() = runBlocking {
        // Built but not created, so the plan comes from the session alone: "free" before sign-in
        // and the account's "basic" after it.
        val service = Robolectric.buildService(VpnTunnelService::class.java).get()
        assertEquals("free", service.fetchVpnPlan())
        signIn()
        assertEquals("basic", service.fetchVpnPlan())
    }
}
