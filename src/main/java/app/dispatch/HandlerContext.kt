/*
 * Adapts an Android Handler into a coroutine dispatcher. Dispatches and delayed resumes are posted
 * to the handler's queue, and both delay paths remove their posted Runnable when cancelled or
 * disposed. Each instance and its immediate twin share the handler and name. They differ only in
 * whether work already on the handler's looper runs in place.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlin.coroutines.CoroutineContext

// Handler adds the delay to uptimeMillis, so longer delays are capped to avoid overflow.
private const val MAX_DELAY = Long.MAX_VALUE / 2

/**
 * Runs coroutines on the thread of [handler]. The [immediate] variant runs them in place when
 * already on that thread.
 */
@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
class HandlerContext(
    private val handler: Handler,
    private val name: String? = null,
    private val invokeImmediately: Boolean = false
) : HandlerDispatcher() {

    /**
     * The immediate instance is its own immediate, so only one extra object is ever created.
     */
    override val immediate: HandlerContext =
        if (invokeImmediately) this else HandlerContext(handler, name, true)

    /**
     * Example: the immediate variant called on the handler's own looper returns false, and the
     * coroutine continues inline. Every other case posts to the handler.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        // The runnable already runs on the handler thread, so the continuation resumes there
        // without another dispatch.
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis.coerceAtMost(MAX_DELAY))
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
        handler.postDelayed(block, timeMillis.coerceAtMost(MAX_DELAY))
        return object : DisposableHandle {
            override fun dispose() {
                handler.removeCallbacks(block)
            }
        }
    }

    override fun toString(): String {
        val str = name ?: handler.toString()
        // Example: a context named "main" prints as "main.immediate" in its immediate form.
        return if (invokeImmediately) "$str.immediate" else str
    }
}
