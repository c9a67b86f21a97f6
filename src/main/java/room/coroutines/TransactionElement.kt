/*
 * Coroutine context element, keyed by its companion, carrying an optional interceptor.
 */
package room.coroutines

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

class TransactionElement : CoroutineContext.Element {
    /**
     * Fixed at null, so CoroutinesRoom.execute falls back to Room's dispatchers.
     */
    val transactionContext: ContinuationInterceptor? = null

    override val key: CoroutineContext.Key<TransactionElement>
        get() = KEY

    companion object KEY : CoroutineContext.Key<TransactionElement>
}
