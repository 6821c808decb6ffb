package app.net

import java.io.IOException

/**
 * A [po0] task that merges and applies a received settings frame.
 */
class ApplySettingsTask(
    name: String,
    val connection: fx,
    val settings: jl0
) : po0(name, true) {
    val clearPrevious: Boolean = false

    /**
     * Locks are taken writer.E then writer; any other path taking both must use the same order.
     */
    override fun a(): Long {
        val connection = this.connection
        val clearPrevious = this.clearPrevious
        val settings = this.settings
        val oldPeerSettings: jl0
        val peerSettings = wh0()
        val writer = connection.h
        var adjustment: Long = 0
        var streamsToNotify: Array<rx>? = null
        synchronized(writer.E) {
            synchronized(writer) {
                oldPeerSettings = writer.y
                // clearPrevious is always false here, so the new frame is merged over the old
                // settings.
                val resultSettings = if (clearPrevious) {
                    settings
                } else {
                    val jl0 = jl0()
                    jl0.b(oldPeerSettings) // Update with previously known settings.
                    jl0.b(settings)
                    jl0
                }
                peerSettings.g = resultSettings
                // Difference in a() between merged and old settings, e.g. 100 to 150 gives 50.
                adjustment = resultSettings.a().toLong() - oldPeerSettings.a()
                if (adjustment != 0L && !writer.i.isEmpty()) {
                    // Streams are snapshotted under the lock and only when the value changed.
                    streamsToNotify = writer.i.values.toTypedArray()
                }
                writer.y = peerSettings.g as jl0
                writer.q.c(
                    cx("${writer.j} onSettings", writer, peerSettings, 0),
                    0
                )
            }
            try {
                // Sent after releasing writer but still under writer.E; a write failure goes to
                // writer.i.
                writer.E.a(peerSettings.g as jl0)
            } catch (e: IOException) {
                writer.i(e)
            }

        }
        // Streams get the change of the send window and are woken if it grew.
        val streamsToNotify1 = streamsToNotify
        if (streamsToNotify1 != null) {
            for (stream in streamsToNotify1) {
                synchronized(stream) {
                    stream.f += adjustment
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
