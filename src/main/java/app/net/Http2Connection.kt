package app.net

import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.http2.Http2Writer
import okhttp3.internal.http2.Settings
import java.io.IOException

/** A stream; [writeBytesMaximum] is its send window. */
class Http2Stream {
    var writeBytesMaximum: Long = 0
}

/** The frame reader of [connection]. */
class ReaderRunnable(val connection: Http2Connection)

/**
 * An HTTP/2 connection: [writer] writes its frames, [peerSettings] holds the peer's settings,
 * [streams] its streams by id.
 */
class Http2Connection(val connectionName: String, val writer: Http2Writer, val listener: Listener) {
    var peerSettings = Settings()
    val streams = LinkedHashMap<Int, Http2Stream>()
    val settingsListenerQueue = TaskRunner.INSTANCE.newQueue()

    /** Fails the connection with [e]: it is closed. */
    fun failConnection(e: IOException) {
        try {
            writer.close()
        } catch (_: IOException) {
        }
    }

    interface Listener {
        fun onSettings(connection: Http2Connection, settings: Settings)
    }
}
