/*
 * Supplies overridable platform hooks. addSuppressed forwards to Throwable.addSuppressed, and
 * createStrategy builds a PlatformRandom backed by a fresh java.util.Random.
 */
package platform

import platformrandom.PlatformRandom
import kotlin.random.Random

open class PlatformSupport {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }

    /** A Random over one java.util.Random of its own. */
    open fun createStrategy(): Random = object : PlatformRandom() {
        private val random = java.util.Random()

        override fun impl(): java.util.Random = random
    }
}
