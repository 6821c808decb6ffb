package app.net

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.DefaultExecutor
import kotlinx.coroutines.internal.ArrayQueue

abstract class EventLoopBase : CoroutineDispatcher() {

    private var taskQueue: ArrayQueue<DispatchedTask<*>>? = null

    private var shutdownRequested: Boolean = false

    private var refCount = 0L

    fun processNextTask(): Boolean {
        return taskQueue?.removeFirstOrNull()?.run() != null
    }

    abstract fun getNextTime(): Long

    /**
     * Thread that runs this event loop.
     */
    abstract fun getThread(): Thread

    open fun scheduleResumeAfterDelay(
        timeMillis: Long,
        continuation: CancellableContinuation<Unit>
    ) {
        DefaultExecutor.scheduleResumeAfterDelay(timeMillis, continuation)
    }

    abstract fun shutdown()

    fun incrementRefCount(unconfined: Boolean) {
        // Unconfined uses are counted in the upper 32 bits, the others in the lower ones.
        refCount += if (unconfined) 4294967296L else 1L
        // Only a confined use arms shutdown, so unconfined uses alone never trigger it.
        if (!unconfined) shutdownRequested = true
    }

    fun decrementRefCount(unconfined: Boolean) {
        refCount -= if (unconfined) 4294967296L else 1L
        // One confined plus one unconfined use gives 4294967297, and shutdown runs once both are
        // released.
        if (refCount <= 0L && shutdownRequested) {
            shutdown()
        }
    }

    fun enqueueTask(task: DispatchedTask<*>) {
        // The queue is created on first enqueue, and until then processNextTask returns false.
        val queue = taskQueue ?: ArrayQueue<DispatchedTask<*>>().also {
            taskQueue = it
        }
        queue.addLast(task)
    }
}
