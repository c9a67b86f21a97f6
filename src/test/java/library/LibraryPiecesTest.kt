/*
 * Checks the range and progression types, the class reflection helpers, the fixed-size queue and
 * the delegates released on lifecycle events, using small worked values.
 */
package library

import androidx.lifecycle.Lifecycle.Event.ON_DESTROY
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.LifecycleOwner
import app.lock.util.FixedSizeQueue
import com.velritra.delegates.LifecycleLazyReleasableDelegate
import com.velritra.delegates.LifecycleReleasableDelegate
import org.junit.Assert.*
import org.junit.Test
import ranges.IntProgression
import ranges.IntRange
import ranges.coerceIn
import ranges.downTo
import ranges.maxOf
import ranges.minOf
import ranges.until
import reflect.javaClass
import reflect.kotlinClass

class LibraryPiecesTest {
    @Test
    fun rangesStepEndsAndEmpty() {
        // Stepping stops at the last value that is not past the end: 1, 5, 9, because 13 exceeds
        // 10. The negative step from 9 gives 9, 6, 3.
        assertEquals(listOf(1, 5, 9), IntProgression(1, 10, 4).toList())
        assertEquals(listOf(9, 6, 3), IntProgression(9, 1, -3).toList())
        assertEquals(listOf(5, 4, 3), (5 downTo 3).toList())
        assertEquals(listOf(0, 1, 2), (0 until 3).toList())
        // A range ending at Int.MAX_VALUE yields both values and stops without the counter
        // wrapping.
        assertEquals(listOf(Int.MAX_VALUE - 1, Int.MAX_VALUE), IntRange(Int.MAX_VALUE - 1, Int.MAX_VALUE).toList())
        val it = IntRange(1, 1).iterator()
        assertEquals(1, it.nextInt())
        assertFalse(it.hasNext())
        assertThrows(NoSuchElementException::class.java) { it.nextInt() }
        // Empty ranges and progressions compare equal whatever their bounds, and until with
        // Int.MIN_VALUE gives an empty range instead of overflowing.
        assertEquals(IntRange.EMPTY, 0 until Int.MIN_VALUE)
        assertEquals(IntRange.EMPTY, IntRange(5, 2))
        assertEquals(IntProgression(3, 1, 1), 1 downTo 3)
        assertNotEquals(IntRange(1, 2), IntRange(1, 3))
        assertEquals(listOf(5, 0, 3), listOf(9.coerceIn(0, 5), (-1).coerceIn(0, 5), 3.coerceIn(0, 5)))
        assertThrows(IllegalArgumentException::class.java) { 1.coerceIn(2, 1) }
        assertEquals(listOf(3L, 2L), listOf(maxOf(2, 3).toLong(), minOf(2L, 3L)))
    }

    @Test
    fun reflectQueueAndDelegates() {
        assertEquals(Int::class.javaObjectType, Int::class.javaClass())
        assertEquals(String::class.java, String::class.javaClass())
        assertEquals(String::class, String::class.java.kotlinClass())

        // The queue starts with three copies of 0, and each push drops the oldest. After pushing
        // 1, 2, 3 and 4 it holds 2, 3, 4, keeps size 3, and index 0 is the oldest.
        val q = FixedSizeQueue(3, 0)
        q.push(1)
        assertEquals(listOf(0, 0, 1), q.toList())
        listOf(2, 3, 4).forEach(q::push)
        assertEquals(listOf(2, 3, 4, 3), q.toList() + q.size)
        assertEquals(2, q[0])

        val seen = mutableListOf<String>()
        // The owner throws if asked for its lifecycle, so the delegates must act on the event
        // alone.
        val owner = LifecycleOwner { throw UnsupportedOperationException() }
        val lazyValue = lazy { "v" }
        val lazyDelegate = LifecycleLazyReleasableDelegate(lazyValue, arrayOf(ON_STOP to { v: String -> seen += "stop $v" }, ON_DESTROY to null))
        // A stop before the lazy value is read neither creates the value nor calls the action.
        // After the read, the stop passes "v", and the null destroy entry does nothing.
        lazyDelegate.onStateChanged(owner, ON_STOP)
        assertFalse(lazyValue.isInitialized())
        lazyValue.value
        lazyDelegate.onStateChanged(owner, ON_STOP)
        lazyDelegate.onStateChanged(owner, ON_DESTROY)
        // With two entries for the same event only the first one runs, so "x" is never added.
        LifecycleReleasableDelegate("w", arrayOf(ON_STOP to { v: String -> seen += v }, ON_STOP to { _: String -> seen += "x" }))
            .onStateChanged(owner, ON_STOP)
        assertEquals(listOf("stop v", "w"), seen)
    }
}
