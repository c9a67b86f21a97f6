/*
 * Holds the pattern lock layout's resource id under a short name.
 */
package app.patternlock

object LayoutIds {
    val patternLock = R.layout.view_pattern_lock
}
