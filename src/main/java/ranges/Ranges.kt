/*
 * Int and Long helpers for clamping, comparing and building ranges and progressions.
 */
package ranges

/**
 * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
 *
 * @return this value if it's in the range, or `minimumValue` if this value is less than `minimumValue`, or `maximumValue` if this value is greater than `maximumValue`.
 */
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    // Equal bounds are allowed, and the result is then that bound.
    return if (this < minimumValue) minimumValue else if (this > maximumValue) maximumValue else this
}

public infix fun Int.downTo(to: Int): IntProgression {
    // Counts down by 1 from this to the argument, inclusive; the result is empty if the argument
    // is larger.
    return IntProgression.fromClosedRange(this, to, -1)
}

public infix fun Int.until(to: Int): IntRange {
    // The upper bound is exclusive. The check stops to - 1 from wrapping to Int.MAX_VALUE when to
    // is Int.MIN_VALUE; for example, 3 until 0 gives the empty range 3..-1.
    return if (to <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(this, to - 1)
}

/**
 * Returns larger of two values.
 */
public fun maxOf(a: Int, b: Int): Int {
    // Delegates to Math.max; the Long and minOf overloads below follow the same pattern.
    return Math.max(a, b)
}

/**
 * Returns larger of two values.
 */
public fun maxOf(a: Long, b: Long): Long {
    return Math.max(a, b)
}

/**
 * Returns smaller of two values.
 */
public fun minOf(a: Int, b: Int): Int {
    return Math.min(a, b)
}

/**
 * Returns smaller of two values.
 */
public fun minOf(a: Long, b: Long): Long {
    return Math.min(a, b)
}
