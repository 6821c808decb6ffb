package app.net

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.ByteString
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * The proxy node's WebSocket to the relay: opens the TCP and UDP circuits the relay asks for and carries their bytes.
 * The wire format is written down at the top of the relay's stand-in (stubs/servers/io/qualetec/stubs/Relay.kt).
 * [onLost] runs when the relay goes away unasked.
 */
class RelayCircuit(private val scope: CoroutineScope, private val onLost: () -> Unit) : WebSocketListener() {
    val tcpSockets = ConcurrentHashMap<Int, Socket>()
    private val udpSockets = ConcurrentHashMap<Int, DatagramSocket>()
    private val writers = ConcurrentHashMap<Int, Channel<ByteArray>>()
    private val client = OkHttpClient()
    @Volatile private var ws: WebSocket? = null
    private var opened = CompletableDeferred<Boolean>()
    private var windowBytes = 0L

    /** Circuit bytes received from the relay, and sent to it. */
    @Volatile var bytesReceived = 0L
    @Volatile var bytesSent = 0L
    /** Both directions: the mean of the last two samples, the last sample (at [lastSampleMs]) and the highest one. */
    @Volatile var bytesPerSecond = 0L
    @Volatile var lastSampleMs = 0L
    @Volatile var lastRate = 0L
    @Volatile var peakRate = 0L
    /** Circuits opened this session, and the most open at once. */
    @Volatile var tcpCircuitCount = 0
    @Volatile var udpCircuitCount = 0
    @Volatile var maxCircuits = 0

    /** Opens the WebSocket to [url]; true once the relay accepted it. */
    suspend fun connect(url: String): Boolean {
        opened = CompletableDeferred()
        ws = client.newWebSocket(Request.Builder().url(url).build(), this)
        return opened.await()
    }

    /** Closes the WebSocket and every circuit, without [onLost]. */
    fun close() {
        val socket = ws ?: return
        ws = null
        socket.close(1000, null)
        endAll()
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        lastSampleMs = System.currentTimeMillis()
        opened.complete(true)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (webSocket !== ws) return
        val part = text.split(' ')
        val id = part[1].toInt()
        if (part[0] == "open") open(id, part[2] == "udp", part[3], part[4].toInt()) else writers[id]?.close()
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (webSocket !== ws) return
        count(bytes.size - 4, received = true)
        writers[Buffer().write(bytes.substring(0, 4)).readInt()]?.trySend(bytes.substring(4).toByteArray())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket)

    private fun lost(webSocket: WebSocket) {
        if (webSocket !== ws) return
        opened.complete(false)
        ws = null
        webSocket.cancel()
        endAll()
        onLost()
    }

    private fun open(id: Int, udp: Boolean, host: String, port: Int) {
        val out = Channel<ByteArray>(Channel.UNLIMITED)
        writers[id] = out
        scope.launch(Dispatchers.IO) {
            try {
                val buf = ByteArray(16384)
                val read: () -> Int
                val write: (ByteArray) -> Unit
                val socket: Closeable
                if (udp) {
                    val s = DatagramSocket().apply { connect(InetSocketAddress(host, port)) }
                    read = { DatagramPacket(buf, buf.size).also { s.receive(it) }.length }
                    write = { s.send(DatagramPacket(it, it.size)) }
                    socket = register(id, s, udpSockets)
                } else {
                    val s = Socket().apply { connect(InetSocketAddress(host, port), 10_000) }
                    read = { s.getInputStream().read(buf) }
                    write = { s.getOutputStream().write(it) }
                    socket = register(id, s, tcpSockets)
                }
                launch {
                    try { for (b in out) write(b) } catch (_: IOException) {}
                    socket.close()
                }
                while (true) forward(id, buf, read().takeIf { it >= 0 } ?: break)
            } catch (_: IOException) {
            } finally {
                out.close()
                tcpSockets.remove(id)?.close()
                udpSockets.remove(id)?.close()
                if (writers.remove(id) != null) ws?.send("close $id")
            }
        }
    }

    @Synchronized
    private fun <T : Closeable> register(id: Int, socket: T, into: MutableMap<Int, T>): T {
        into[id] = socket
        if (into === tcpSockets) tcpCircuitCount++ else udpCircuitCount++
        maxCircuits = maxOf(maxCircuits, tcpSockets.size + udpSockets.size)
        return socket
    }

    private fun forward(id: Int, buf: ByteArray, n: Int) {
        count(n, received = false)
        ws?.send(Buffer().writeInt(id).write(buf, 0, n).readByteString())
    }

    @Synchronized
    private fun count(n: Int, received: Boolean) {
        if (received) bytesReceived += n else bytesSent += n
        windowBytes += n
        val now = System.currentTimeMillis()
        if (now - lastSampleMs < 1000) return
        lastRate = windowBytes * 1000 / (now - lastSampleMs)
        bytesPerSecond = (bytesPerSecond + lastRate) / 2
        peakRate = maxOf(peakRate, lastRate)
        windowBytes = 0
        lastSampleMs = now
    }

    private fun endAll() {
        writers.clear()
        tcpSockets.values.forEach { it.close() }
        udpSockets.values.forEach { it.close() }
    }
}
