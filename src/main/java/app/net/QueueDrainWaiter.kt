package app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class QueueDrainWaiter(private val timeoutMs: Long, private val relay: RelayCircuit, private val session: SocketSource) {
    suspend operator fun invoke() {
        // With 500 ms polls, the wait can overrun timeoutMs by up to one poll.
        val end = System.currentTimeMillis() + timeoutMs
        // Wait until the sockets are gone or the timeout has passed.
        while (relay.tcpSockets.isNotEmpty() && System.currentTimeMillis() < end) {
            delay(500)
        }
        // Runs whether the sockets emptied or the deadline passed.
        withContext(Dispatchers.Main) {
            SocketDrainCoroutine(session).invoke()
        }
    }
}
