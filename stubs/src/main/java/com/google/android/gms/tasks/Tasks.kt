// Stand-in for Google Play services tasks (com.google.android.gms.tasks, not served here): a
// Task that is already complete, and Tasks to create and await one.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = if (exception == null) value as T else throw RuntimeException(exception)
}

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T): Task<T> = Task(result, null)

    @JvmStatic
    fun <T> forException(exception: Exception): Task<T> = Task(null, exception)

    /** Returns the result, or throws ExecutionException wrapping the task's failure. */
    @JvmStatic
    fun <T> await(task: Task<T>): T {
        // No main-thread check, whereas the real await throws IllegalStateException on the main
        // thread.
        task.exception?.let { throw ExecutionException(it) }
        return task.result
    }
}
