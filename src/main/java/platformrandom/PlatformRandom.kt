/*
 * Adapts a java.util.Random to kotlin.random.Random by forwarding each override to the same call
 * on impl(). nextBits keeps the top bits of one nextInt. For bitCount 3 it shifts right by 29 and
 * masks with -1. For bitCount 0 it shifts by 32, which the JVM treats as 0, and masks with 0.
 */
package platformrandom

import kotlin.random.Random

/** A kotlin Random that draws every value from the java.util.Random given by [impl]. */
abstract class PlatformRandom : Random() {
    abstract fun impl(): java.util.Random

    // The upper bitCount bits of a random int; 0 when bitCount is 0.
    override fun nextBits(bitCount: Int): Int = impl().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    override fun nextInt(): Int = impl().nextInt()

    override fun nextInt(until: Int): Int = impl().nextInt(until)

    override fun nextLong(): Long = impl().nextLong()

    override fun nextBoolean(): Boolean = impl().nextBoolean()

    override fun nextDouble(): Double = impl().nextDouble()

    override fun nextFloat(): Float = impl().nextFloat()

    override fun nextBytes(array: ByteArray): ByteArray = array.also { impl().nextBytes(it) }
}
