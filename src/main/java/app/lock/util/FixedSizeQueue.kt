/*
 * A bounded FIFO that starts filled with capacity copies of fillValue. When the queue is full,
 * push drops the oldest element first, so get(0) is the oldest and get(capacity - 1) is the
 * newest.
 */
package app.lock.util

import java.util.concurrent.ArrayBlockingQueue

class FixedSizeQueue<T> constructor(
    private val capacity: Int,
    private val fillValue: T) :
    ArrayBlockingQueue<T>(capacity) {

    init
    {
        repeat(capacity) {
            add(fillValue)
        }
    }

    override val size: Int
        get() = super.size

    fun push(item: T) {
        if (remainingCapacity() == 0) {
            poll()
        }

        offer(item)
    }

    operator fun get(i: Int): T = elementAt(i)

}
