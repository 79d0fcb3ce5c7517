package concurrency

import java.util.concurrent.Future

/**
 * True once the future has completed with a value, so get() returns at once without throwing.
 */
fun <T> Future<T>.isReady(): Boolean = isDone && !isCancelled && runCatching { get() }.isSuccess
