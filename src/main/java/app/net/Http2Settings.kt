package app.net

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A task of a [TaskQueue]: [a] runs it and gives the delay before its next run, or -1 for none. */
abstract class po0(name: String, cancelable: Boolean) {
    abstract fun a(): Long
}

/** HTTP/2 settings: the values a frame sets, by id. */
class jl0 {
    private var setMask = 0
    private val values = IntArray(10)

    /** The initial window size (id 7), 65535 unless set. */
    fun a(): Int = if (setMask and (1 shl INITIAL_WINDOW_SIZE) != 0) values[INITIAL_WINDOW_SIZE] else 65535

    /** Takes every value set in [other]. */
    fun b(other: jl0) {
        for (id in values.indices) if (other.setMask and (1 shl id) != 0) set(id, other.values[id])
    }

    fun set(id: Int, value: Int): jl0 {
        setMask = setMask or (1 shl id)
        values[id] = value
        return this
    }

    companion object {
        const val INITIAL_WINDOW_SIZE = 7
    }
}

/** Holds a value handed between tasks. */
class wh0 {
    var g: Any? = null
}

/** A stream; [f] is its send window. */
class rx {
    var f: Long = 0
}

/** The frame reader of connection [h]. */
class fx(val h: Http2Connection)

/** Hands the connection and the settings held in [holder] to the connection's listener. */
class cx(name: String, private val connection: Http2Connection, private val holder: wh0, kind: Int) : po0(name, false) {
    override fun a(): Long {
        connection.listener.onSettings(connection, holder.g as jl0)
        return -1
    }
}

/** An HTTP/2 connection named [j]: [E] writes its frames, [y] holds the peer's settings, [i] its streams by id. */
class Http2Connection(val j: String, val E: FrameWriter, val listener: Listener) {
    var y = jl0()
    val i = LinkedHashMap<Int, rx>()
    val q = TaskQueue()

    /** Fails the connection with [e]: it is closed. */
    fun i(e: IOException) = E.close()

    interface Listener {
        fun onSettings(connection: Http2Connection, settings: jl0)
    }
}

/** Writes frames to [out]. */
class FrameWriter(private val out: OutputStream) : Closeable {
    /** Acknowledges the peer's [settings]: an empty SETTINGS frame with the ACK flag. */
    @Synchronized
    fun a(settings: jl0) {
        out.write(byteArrayOf(0, 0, 0, 4, 1, 0, 0, 0, 0))
        out.flush()
    }

    override fun close() = out.close()
}

/** Runs tasks on its own thread, each after its delay and again while it asks to. */
class TaskQueue {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "TaskQueue").apply { isDaemon = true } }

    fun c(task: po0, delay: Long) {
        executor.schedule({
            val next = task.a()
            if (next >= 0) c(task, next)
        }, delay, TimeUnit.MILLISECONDS)
    }
}
