/*
 * Throws UnsupportedOperationException naming the operation; the Nothing return type tells callers
 * control never comes back.
 */
package app.util

object Unsupported {

    @JvmStatic
    fun throwUnsupported(operation: String): Nothing {
        throw UnsupportedOperationException(operation)
    }
}
