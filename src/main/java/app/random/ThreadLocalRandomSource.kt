/*
 * Supplies PlatformRandom with the calling thread's ThreadLocalRandom, fetched anew on each impl
 * call.
 */
package app.random

import platformrandom.PlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : PlatformRandom() {
    override fun impl(): Random = ThreadLocalRandom.current()
}
