/*
 * Routes Iterator.next to nextInt, which subclasses implement; next stays final.
 */
package collections

/** An iterator over Ints that hands them out unboxed through [nextInt]. */
abstract class IntIterator : Iterator<Int> {
    final override fun next(): Int = nextInt()

    abstract fun nextInt(): Int
}
