/*
 * Runs the proxy service under Robolectric against the in-process stubs and a loopback TCP echo
 * server. It checks that relayed circuits carry bytes, that the notification text and backend
 * status follow them, and that a stop waits for open circuits or ends once its wait runs out. Each
 * test starts a ProxyService and waits with until for the backend to see it. It then opens
 * circuits through the relay's entry port with client(), whose bytes the node carries to the echo
 * server and back.
 */
package io.qualetec.android.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import io.qualetec.android.AppHost
import io.qualetec.android.R
import io.qualetec.android.signIn
import io.qualetec.stubs.Stubs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ProxyServiceTest {
    private val stubs = Stubs()
    private val app = RuntimeEnvironment.getApplication()
    private val lo = InetAddress.getLoopbackAddress()
    private val echo = ServerSocket(0, 50, lo)
    private val deviceId = stubs.run { pointAt(app); signIn("basic@example.com") }

    init {
        thread(isDaemon = true) {
            // Each accepted connection gets its own daemon thread that echoes input to output;
            // runCatching ends the loop when stop closes echo and accept throws.
            runCatching { while (true) echo.accept().let { s -> thread(isDaemon = true) { s.getInputStream().copyTo(s.getOutputStream()) } } }
        }
    }

    @After
    fun stop() {
        echo.close()
        stubs.stop()
    }

    private fun client() = Socket(lo, stubs.relay.entryPort).apply {
        // The first line is the relay's "tcp host port" target line, and "hello" is then carried
        // through the node to the echo server.
        getOutputStream().write("tcp 127.0.0.1 ${echo.localPort}\nhello".toByteArray())
        // readFully blocks until all five echoed bytes arrive, so the circuit is open both ways
        // when client returns.
        assertEquals("hello", String(ByteArray(5).also { DataInputStream(getInputStream()).readFully(it) }))
    }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // check throws after 15 seconds without done turning true.
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
            // Idling the main looper runs the service's posted main-thread work between polls.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun status() = stubs.backend.devices[deviceId]!!.getString("status")

    @Test
    fun shareCarriesCircuitsAndStopWaitsForThem() {
        val share = AppHost().launch().top.findViewById<View>(R.id.proxyShare)
        share.performClick()
        val service = Robolectric.buildService(ProxyService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = nm.allNotifications.last().extras.getString(Notification.EXTRA_TEXT)!!
        until { stubs.backend.proxyServers.values.any { it.getString("status") == "online" } }
        until { text().startsWith("\u23F3 Waiting for requests") }
        val client = client()
        val relay = service.wsClient!!
        // Five bytes each way from "hello" and one TCP circuit.
        assertEquals(listOf(5L, 5L, 1L), listOf(relay.bytesReceived, relay.bytesSent, relay.tcpCircuitCount.toLong()))
        until { text().startsWith("\uD83D\uDFE2 1 circuit |") }
        share.performClick()
        // The second click started a stop intent; delivering it must not end the service while the
        // circuit is open, as the one-second wait then checks.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        val t = System.currentTimeMillis() + 1000
        until { System.currentTimeMillis() > t }
        assertNotEquals("offline", status())
        client.close()
        // Closing the last circuit lets the pending stop finish.
        until { shadowOf(service).isStoppedBySelf }
        assertEquals("offline", status())
    }

    @Test
    fun lostRelayReconnectsAndStopEndsWhenWaitRunsOut() {
        val service = Robolectric.buildService(ProxyService::class.java).create().startCommand(0, 1).get()
        until { stubs.relay.connects.get() == 1 }
        // Dropping the node WebSocket must make the service reconnect, seen as a second connect.
        stubs.relay.drop()
        until { stubs.relay.connects.get() == 2 }
        val udp = DatagramSocket(0, lo)
        thread(isDaemon = true) { runCatching { while (true) DatagramPacket(ByteArray(9), 9).let { udp.receive(it); udp.send(it) } } }
        val datagram = Socket(lo, stubs.relay.entryPort)
        // UDP framing on the entry port: the target line, then each datagram as a 2-byte length
        // (here 2) and its bytes.
        DataOutputStream(datagram.getOutputStream()).run { write("udp 127.0.0.1 ${udp.localPort}\n".toByteArray()); writeShort(2); writeBytes("hi") }
        DataInputStream(datagram.getInputStream()).run { assertEquals(2, readUnsignedShort()); assertEquals('h'.code, read()) }
        assertEquals(1, service.wsClient!!.udpCircuitCount)
        // A TCP circuit left open, so ACTION_STOP must end the service only when its wait runs
        // out, within the 15-second limit of until.
        client()
        service.onStartCommand(Intent(app, ProxyService::class.java).setAction(ProxyService.ACTION_STOP), 0, 2)
        until { shadowOf(service).isStoppedBySelf }
        assertEquals("offline", status())
    }
}
