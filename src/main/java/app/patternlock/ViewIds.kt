/*
 * Holds the resource ids of the pattern view and its message text.
 */
package app.patternlock

object ViewIds {
    val pattern = R.id.pattern_view
    val messageText = R.id.message_text
}
