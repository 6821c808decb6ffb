package app.net

import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/** The proxy node's WebSocket to the relay: opens the TCP and UDP circuits the relay asks for and carries their bytes. */
class RelayCircuit {
    val tcpSockets = ConcurrentHashMap<Int, Socket>()
    @Volatile var bytesReceived = 0L
    @Volatile var bytesSent = 0L
    @Volatile var bytesPerSecond = 0L
    @Volatile var lastSampleMs = 0L
    @Volatile var lastRate = 0L
    @Volatile var peakRate = 0L
    @Volatile var tcpCircuitCount = 0
    @Volatile var udpCircuitCount = 0
    @Volatile var maxCircuits = 0
}
