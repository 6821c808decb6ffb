package app.net

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.coroutines.resume

/** The dispatcher an event loop is. */
abstract class DispatcherBase : CoroutineDispatcher()

/** A task an event loop queues and runs. */
abstract class DispatchedTask<T> : Runnable

/** Resumes delayed continuations for loops that keep no timers of their own. */
object FallbackEventLoop {
    private val timer by lazy { Timer("FallbackEventLoop", true) }

    fun schedule(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val task = timer.schedule(timeMillis) { continuation.resume(Unit) }
        continuation.invokeOnCancellation { task.cancel() }
    }
}
