package app.net

/** A task an event loop queues and runs. */
abstract class DispatchedTask<T> : Runnable
