/*
 * Walks a progression in either direction and stops by matching last exactly, so last must be
 * reachable from first in whole steps.
 */
package ranges

import java.util.NoSuchElementException

import collections.IntIterator

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
class IntProgressionIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val finalElement = last
    /**
     * The progression is empty when step points away from last; for example, first 5, last 1, step
     * 1.
     */
    private var hasNext = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else finalElement    

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        // Reaching the final element clears hasNext instead of adding step, so last =
        // Int.MAX_VALUE cannot overflow.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        }
        else {
            next += step
        }
        return value
    }
}
