/*
 * Closes a nullable resource. When a cause is given, a failure in close is added to it as
 * suppressed instead of being thrown.
 */
package io

inline fun AutoCloseable?.closeFinally(cause: Throwable?): Unit = when {
    this == null -> { }
    cause == null -> close()
    else ->
        try {
            close()
        } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
}
