/*
 * Stand-in for the VPN server (not to be had here): a TLS tunnel endpoint and a UDP gateway on loopback ports.
 * Its certificate is made at start for the name SNI; `json` is what the backend hands out for a VPN node
 * (host, port, sni, fingerprint = lower-case hex SHA-256 of the certificate's DER, tunnel_key, gateway_host,
 * gateway_port). Wire formats, decided here:
 *
 *   Tunnel (TLS): the client sends "KEY <tunnel_key>\n"; the server answers "OK <address> <prefix length>\n"
 *     (the client's tunnel address) or "ERR <reason>\n" and closes. Then IP packets go both ways, each framed
 *     as its length (2 bytes, big-endian) and the packet. The server answers IPv4 ICMP echo requests itself
 *     (an echo reply from the address pinged) and drops every other packet.
 *   UDP gateway: a request datagram is the device id's length (1 byte), the device id (UTF-8), the destination
 *     IPv4 address (4 bytes), the destination port (2 bytes) and the payload. The gateway sends the payload to that
 *     port on this machine (loopback), waits for one reply, and returns it as the destination address (4), the
 *     destination port (2) and the reply payload. No reply within 5 s: nothing is returned.
 */
package io.qualetec.stubs

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class VpnServer {
    private val loopback = InetAddress.getLoopbackAddress()
    private val certificate = HeldCertificate.Builder().commonName(SNI).addSubjectAlternativeName(SNI).build()
    private val server = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        .sslContext().serverSocketFactory.createServerSocket(0, 50, loopback)
    val gateway = DatagramSocket(0, loopback)
    private val key = UUID.randomUUID().toString()
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    val json: JSONObject
        get() = JSONObject().put("host", loopback.hostAddress).put("port", server.localPort).put("sni", SNI)
            .put("fingerprint", MessageDigest.getInstance("SHA-256").digest(certificate.certificate.encoded)
                .joinToString("") { "%02x".format(it) })
            .put("tunnel_key", key).put("gateway_host", loopback.hostAddress).put("gateway_port", gateway.localPort)

    fun start(): VpnServer = apply {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                clients += client
                thread(isDaemon = true) { runCatching { client.use { tunnel(it) } }; clients -= client }
            }
        }
        thread(isDaemon = true) {
            while (!gateway.isClosed) {
                val request = DatagramPacket(ByteArray(0xffff), 0xffff)
                if (runCatching { gateway.receive(request) }.isFailure) break
                thread(isDaemon = true) { runCatching { relay(request.data.copyOf(request.length), request.socketAddress) } }
            }
        }
    }

    fun stop() {
        server.close()
        gateway.close()
        clients.forEach { it.close() }
    }

    private fun tunnel(client: Socket) {
        val input = DataInputStream(client.inputStream.buffered())
        val output = DataOutputStream(client.outputStream.buffered())
        val hello = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")
        if (hello != "KEY $key") {
            output.write("ERR bad tunnel key\n".toByteArray())
            output.flush()
            return
        }
        output.write("OK $CLIENT_ADDRESS 32\n".toByteArray())
        output.flush()
        while (true) {
            val packet = ByteArray(input.readUnsignedShort())
            input.readFully(packet)
            val ihl = (packet[0].toInt() and 0x0f) * 4
            if (packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 1 || packet[ihl].toInt() != 8) continue
            // Echo reply: addresses swapped, type 0, ICMP checksum computed anew (the IP header's sum is unchanged).
            val reply = packet.copyOf()
            packet.copyInto(reply, 12, 16, 20)
            packet.copyInto(reply, 16, 12, 16)
            reply[ihl] = 0
            reply[ihl + 2] = 0
            reply[ihl + 3] = 0
            val sum = checksum(reply, ihl, reply.size - ihl)
            reply[ihl + 2] = (sum shr 8).toByte()
            reply[ihl + 3] = sum.toByte()
            output.writeShort(reply.size)
            output.write(reply)
            output.flush()
        }
    }

    private fun relay(request: ByteArray, from: SocketAddress) {
        val at = 1 + (request[0].toInt() and 0xff)
        val port = (request[at + 4].toInt() and 0xff shl 8) or (request[at + 5].toInt() and 0xff)
        DatagramSocket(0, loopback).use {
            it.soTimeout = 5000
            it.send(DatagramPacket(request, at + 6, request.size - at - 6, loopback, port))
            val reply = DatagramPacket(ByteArray(0xffff), 0xffff)
            it.receive(reply)
            val answer = request.copyOfRange(at, at + 6) + reply.data.copyOf(reply.length)
            gateway.send(DatagramPacket(answer, answer.size, from))
        }
    }

    private fun checksum(buf: ByteArray, from: Int, length: Int): Int {
        var sum = 0
        for (i in from until from + length step 2) {
            sum += (buf[i].toInt() and 0xff shl 8) + if (i + 1 < from + length) buf[i + 1].toInt() and 0xff else 0
        }
        while (sum > 0xffff) sum = (sum and 0xffff) + (sum shr 16)
        return sum.inv() and 0xffff
    }

    companion object {
        const val SNI = "vpn.orbis.example"
        /** The tunnel address the server gives its clients. */
        const val CLIENT_ADDRESS = "10.8.0.2"
    }
}
