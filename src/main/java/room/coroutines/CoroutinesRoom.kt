/*
 * Runs a Room callable on a dispatcher chosen from the database state and the caller's context.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package room.coroutines

import androidx.room.RoomDatabase
import androidx.room.getQueryDispatcher
import androidx.room.transactionDispatcher
import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

class CoroutinesRoom {
    companion object {
        @JvmStatic
        suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R {
            // Inside an open transaction the callable runs on the current thread, staying in that
            // transaction.
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }

            // A TransactionElement's interceptor wins; otherwise the inTransaction flag picks
            // Room's dispatcher.
            val element = coroutineContext[TransactionElement]
            val transactionContext = element?.transactionContext
                ?: if (inTransaction) db.transactionDispatcher else db.getQueryDispatcher()

            return withContext(transactionContext) {
                callable.call()
            }
        }
    }
}
