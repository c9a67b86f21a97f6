/*
 * An immutable arithmetic sequence of Ints. The constructor rejects unusable steps and fixes last
 * through lastElement, so iteration, emptiness, equality and hashing all work from first, last and
 * step alone.
 */
package ranges

import collections.IntIterator

/**
 * Ints from [first] to [last] by [step]; [last] is the final element actually reached, at most
 * (for a negative step at least) endInclusive.
 */
open class IntProgression(start: Int, endInclusive: Int, step: Int) : Iterable<Int> {
    init {
        require(step != 0) { "Step must be non-zero." }
        require(step != Int.MIN_VALUE) { "Step must be greater than Int.MIN_VALUE to avoid overflow on negation." }
    }

    val first: Int = start

    val last: Int = lastElement(start, endInclusive, step)

    val step: Int = step

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    /**
     * All empty progressions are equal whatever their bounds, which matches the -1 hash code that
     * every empty one gets.
     */
    override fun equals(other: Any?): Boolean =
        other is IntProgression && (isEmpty() && other.isEmpty() ||
            first == other.first && last == other.last && step == other.step)

    override fun hashCode(): Int = if (isEmpty()) -1 else (31 * (31 * first + last) + step)

    override fun toString(): String = if (step > 0) "$first..$last step $step" else "$first downTo $last step ${-step}"

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)

        // a mod b, in 0 until b
        private fun mod(a: Int, b: Int): Int {
            val m = a % b
            // Kotlin's % keeps the sign of a, so mod(-7, 3) gets -1 and adds 3 to return 2.
            return if (m >= 0) m else m + b
        }

        // (a - b) mod c without overflow
        private fun differenceModulo(a: Int, b: Int, c: Int): Int = mod(mod(a, c) - mod(b, c), c)

        /**
         * For step 3 from 1 to 9, differenceModulo(9, 1, 3) is mod(0 - 1, 3) = 2, so last is 7 (1,
         * 4, 7). For step -4 from 10 down to 1 it is 1, so last is 2 (10, 6, 2). When the bounds
         * leave no room for a step, last is end, which gives an empty or single-element
         * progression.
         */
        private fun lastElement(start: Int, end: Int, step: Int): Int =
            if (step > 0) {
                if (start >= end) end else end - differenceModulo(end, start, step)
            } else {
                if (start <= end) end else end + differenceModulo(start, end, -step)
            }
    }
}
