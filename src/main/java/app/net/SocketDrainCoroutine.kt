package app.net

/** What ends a proxy session once its circuits have drained. */
interface SocketSource {
    suspend fun reportOffline()
    fun closeRelay()
    fun stopSession()
}

/** Ends the proxy session: the relay closed, the device reported offline, the service stopped. */
class SocketDrainCoroutine(private val session: SocketSource) {
    suspend operator fun invoke() {
        session.closeRelay()
        session.reportOffline()
        session.stopSession()
    }
}
