/*
 * Starts a suspend block on the calling thread without a dispatcher, in two forms.
 * startUndispatched reports the outcome to a separate completion continuation. invokeUndispatched
 * drives a ScopeCoroutine to completion and hands its final state back to the caller. Both call
 * the block as a two-argument function whose extra argument is the continuation, and both treat
 * COROUTINE_SUSPENDED as the sign that the result will arrive later through that continuation. The
 * file-level suppressions let the code reach members that kotlinx.coroutines keeps internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverFromStackFrame
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs [block] with [receiver] in the current thread under the thread context of [completion],
 * then resumes [completion] with its result unless the block suspended.
 */
public fun <R, T> startUndispatched(
    block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    // The continuation returned here is the one the block receives and the one every resume below
    // goes through, so the probe sees the coroutine's whole run.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // Thread context elements of the completion are installed on this thread while the block
        // runs, and are restored even if it throws.
        val oldValue = updateThreadContext(context, null)
        try {
            // A suspend lambda with a receiver is a function of the receiver and a continuation.
            // Invoking it this way runs the block right here, and it returns either its value or
            // COROUTINE_SUSPENDED.
            @Suppress("UNCHECKED_CAST")
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw is delivered to the completion rather than to the caller.
        actualCompletion.resumeWithException(e)
        return
    }
    // A suspended block resumes the completion itself later, so only an immediate result is passed
    // on here.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

/**
 * Runs [block] with [receiver] undispatched and completes this coroutine with its result.
 * Returns [COROUTINE_SUSPENDED] while the result is not available yet.
 */
public fun <T, R> ScopeCoroutine<in T>.invokeUndispatched(
    receiver: R, block: suspend R.() -> T
): Any? = try {
    // This coroutine is passed as the continuation, so if the block suspends, its later result
    // goes through the coroutine's own completion path.
    @Suppress("UNCHECKED_CAST")
    (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
} catch (e: Throwable) {
    // Wrapping the throwable lets makeCompletingOnce record it as a failure.
    CompletedExceptionally(e)
}.let { result ->
    if (result === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else {
        // Worked case: a block that returns 5 with no children running gives state 5, which is
        // returned as is. A block that threw gives a CompletedExceptionally state, which is
        // rethrown below.
        val state = this.makeCompletingOnce(result)
        // Children still running means the final result arrives later through uCont.
        if (state === COMPLETING_WAITING_CHILDREN) COROUTINE_SUSPENDED
        else {
            if (state is CompletedExceptionally) {
                val cause = state.cause
                val continuation = uCont
                // The thrown cause gets the frames of the waiting continuation added when stack
                // trace recovery is enabled.
                throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) {
                    recoverFromStackFrame(cause, continuation)
                } else {
                    cause
                }
            }
            // The caller receives the plain result value stored in the completed state.
            state.unboxState()
        }
    }
}
