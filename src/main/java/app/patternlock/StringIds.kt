/*
 * Holds the resource ids of the pattern lock's two prompt strings.
 */
package app.patternlock

object StringIds {
    val wrongPattern = R.string.wrong_pattern
    val drawPattern = R.string.draw_pattern
}
