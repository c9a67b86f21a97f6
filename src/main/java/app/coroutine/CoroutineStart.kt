package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes this continuation with [e] as a failure, then rethrows [e].
 */
private fun Continuation<*>.handleStartFailure(e: Throwable) {
    // The completion is notified of the failure, and rethrowing also reports it to the caller.
    resumeWith(Result.failure(e))
    throw e
}

/**
 * Creates a coroutine from this block with [receiver] and [completion] and starts it
 * cancellably through its interceptor.
 * If starting fails, [completion] is resumed with the failure and the failure is rethrown.
 */
@InternalCoroutinesApi
public fun <R, T> (suspend R.() -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>,
                                                                onCancellation: ((cause: Throwable) -> Unit)? = null) {
    try {
        // The coroutine is built without a dispatcher, and intercepted() adds one. Its first
        // resume is then dispatched and checks for cancellation, and onCancellation is passed to
        // it.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.handleStartFailure(e)
    }
}

/**
 * Resumes this continuation with [Unit], cancellably through its interceptor.
 * If that fails, [completion] is resumed with the failure and the failure is rethrown.
 */
@InternalCoroutinesApi
internal fun Continuation<Unit>.resumeInterceptedCancellable(completion: Continuation<*>) {
    try {
        // Any exception from intercepting or dispatching goes to completion instead of being lost.
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.handleStartFailure(e)
    }
}
