/*
 * Stand-in for the proxy relay (not to be had here): the proxy nodes' WebSocket, served by okhttp's MockWebServer
 * on a loopback port (`url`, which Stubs hands to the backend as relay_url), and an entry port on loopback whose
 * client connections it carries through the node that connected last.
 *
 * Entry port: a client sends one line naming its target, "tcp <host> <port>\n" or "udp <host> <port>\n". After it,
 * a tcp connection carries the circuit's bytes both ways; a udp one carries datagrams both ways, each as a 2-byte
 * big-endian length and its bytes. The relay closes the connection when the circuit ends.
 *
 * WebSocket (relay and node): text frames steer circuits, binary frames carry their bytes.
 *   relay -> node   "open <id> tcp|udp <host> <port>"   open circuit <id> to host:port
 *   both ways       "close <id>"                        circuit <id> has ended (its client or target closed)
 *   both ways       binary: <id, 4-byte big-endian> <bytes>   bytes of circuit <id> (udp: one datagram)
 */
package io.qualetec.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class Relay : Dispatcher() {
    private val server = MockWebServer()
    private val entry = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /** Entry clients by circuit id, with whether they are udp. */
    private val clients = ConcurrentHashMap<Int, Pair<Socket, Boolean>>()
    private val ids = AtomicInteger()
    @Volatile private var node: WebSocket? = null
    /** Node WebSockets opened so far. */
    val connects = AtomicInteger()
    val entryPort: Int get() = entry.localPort
    val url: String get() = server.url("/node").toString().replaceFirst("http", "ws")

    fun start(): Relay {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
        thread(isDaemon = true) {
            try {
                while (true) entry.accept().let { thread(isDaemon = true) { serve(it) } }
            } catch (_: IOException) {}
        }
        return this
    }

    fun stop() {
        entry.close()
        drop()
        server.shutdown()
    }

    /** Closes the node's WebSocket ("going away"), as a relay restart would. */
    fun drop() {
        node?.close(1001, "going away")
    }

    override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            node = webSocket
            connects.incrementAndGet()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val (command, id) = text.split(' ')
            if (command == "close") clients.remove(id.toInt())?.first?.close()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val (socket, udp) = clients[Buffer().write(bytes.substring(0, 4)).readInt()] ?: return
            try {
                val out = DataOutputStream(socket.getOutputStream())
                if (udp) out.writeShort(bytes.size - 4)
                out.write(bytes.substring(4).toByteArray())
            } catch (_: IOException) {}
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            if (node !== webSocket) return
            node = null
            clients.keys.forEach { clients.remove(it)?.first?.close() }
        }
    })

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val id = ids.incrementAndGet()
        try {
            val line = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")
            val (kind, host, port) = line.trim().split(' ')
            val udp = kind == "udp"
            clients[id] = socket to udp
            (node ?: throw IOException("no node")).send("open $id $kind $host $port")
            val buf = ByteArray(65535)
            while (true) {
                val n = if (udp) input.readUnsignedShort().also { input.readFully(buf, 0, it) } else input.read(buf)
                if (n < 0) break
                node?.send(Buffer().writeInt(id).write(buf, 0, n).readByteString())
            }
        } catch (_: Exception) {}
        if (clients.remove(id) != null) node?.send("close $id")
        socket.close()
    }
}
