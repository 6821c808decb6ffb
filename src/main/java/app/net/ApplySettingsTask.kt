package app.net

import okhttp3.internal.concurrent.Task
import okhttp3.internal.http2.Settings
import java.io.IOException

/**
 * A [Task] that merges and applies a received settings frame.
 */
class ApplySettingsTask(
    name: String,
    val reader: ReaderRunnable,
    val settings: Settings
) : Task(name, true) {
    val clearPrevious: Boolean = false

    /**
     * Locks are taken connection.writer then connection; any other path taking both must use the
     * same order.
     */
    override fun runOnce(): Long {
        val oldPeerSettings: Settings
        val newPeerSettings: Settings
        val connection = reader.connection
        var adjustment: Long = 0
        var streamsToNotify: Array<Http2Stream>? = null
        synchronized(connection.writer) {
            synchronized(connection) {
                oldPeerSettings = connection.peerSettings
                // clearPrevious is always false here, so the new frame is merged over the old
                // settings.
                newPeerSettings = if (clearPrevious) {
                    settings
                } else {
                    val merged = Settings()
                    merged.merge(oldPeerSettings) // Update with previously known settings.
                    merged.merge(settings)
                    merged
                }
                // Difference in initial window size between merged and old settings, e.g. 100 to 150
                // gives 50.
                adjustment = newPeerSettings.initialWindowSize.toLong() - oldPeerSettings.initialWindowSize
                if (adjustment != 0L && !connection.streams.isEmpty()) {
                    // Streams are snapshotted under the lock and only when the value changed.
                    streamsToNotify = connection.streams.values.toTypedArray()
                }
                connection.peerSettings = newPeerSettings
                connection.settingsListenerQueue.execute(
                    "${connection.connectionName} onSettings",
                    cancelable = false
                ) {
                    connection.listener.onSettings(connection, newPeerSettings)
                }
            }
            try {
                // Sent after releasing connection but still under connection.writer; a write
                // failure goes to connection.failConnection.
                connection.writer.applyAndAckSettings(newPeerSettings)
            } catch (e: IOException) {
                connection.failConnection(e)
            }

        }
        // Streams get the change of the send window and are woken if it grew.
        if (streamsToNotify != null) {
            for (stream in streamsToNotify) {
                synchronized(stream) {
                    stream.writeBytesMaximum += adjustment
                    // A negative adjustment shrinks the window without waking waiters.
                    if (adjustment > 0) {
                        (stream as Object).notifyAll()
                    }
                }
            }
        }
        return -1L
    }

}
