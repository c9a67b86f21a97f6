/*
 * Exposes a coroutine Job as a ListenableFuture backed by a SettableFuture, where the value
 * arrives only through complete. When the job ends, a completion handler cancels the backing
 * future or fails it with the job's error. Every future method delegates to that backing future.
 */
package app.jobfuture

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

internal class JobBackedFuture<R>(
    private val job: Job,
    /**
     * The underlying concurrent future instance.
     */
    private val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> {

    /**
     * Propagates the job's cancellation or failure to the underlying future.
     */
    init {
        job.invokeOnCompletion { exception ->
            when (exception) {
                null -> {
                    // A normal finish requires that complete was already called; otherwise require
                    // throws IllegalArgumentException inside the completion handler and the future
                    // stays pending.
                    require(this.underlying.isDone)
                }

                is CancellationException -> {
                    this.underlying.cancel(true)
                }

                else -> {
                    // The cause is unwrapped when present, so get reports the original error
                    // inside its ExecutionException.
                    this.underlying.setException(exception.cause ?: exception)
                }
            }
        }
    }

    /**
     * Sets the value returned by this listenable future.
     */
    @Suppress("unused")
    fun complete(value: R) {
        underlying.set(value)
    }

    override fun addListener(listener: Runnable, executor: Executor) = underlying.addListener(listener, executor)

    /**
     * Cancelling here cancels only the backing future; the job keeps running.
     */
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = underlying.cancel(mayInterruptIfRunning)

    override fun isCancelled(): Boolean = underlying.isCancelled

    override fun isDone(): Boolean = underlying.isDone

    override fun get(): R = underlying.get()

    override fun get(timeout: Long, unit: TimeUnit): R = underlying.get(timeout, unit)
}
