/*
 * Shows a pattern lock screen and checks drawn patterns against a stored hash. When attached, it
 * shows the draw prompt, announces it for accessibility and becomes the PatternView's listener. A
 * finished pattern is hashed with PatternEncoder and compared with patternSha1. On a match
 * lockViewListener.onPatternSuccess is called. On a mismatch the layout shows the wrong-pattern
 * text, marks the pattern Wrong, schedules a clear two seconds later and reports failure.
 * patternSha1 must be set before any pattern is finished, and stealthModeEnabled must never be set
 * to null.
 */
package app.patternlock2

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import app.pattern.AccessibilityAnnouncer
import app.pattern.PatternEncoder
import app.patternlock.LayoutIds
import app.patternlock.StringIds
import app.patternlock.ViewIds
import com.android.library.patternlockview.view.PatternView

open class PatternLockLayout(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(ctx, attrs, defStyleAttr), PatternView.OnPatternListener {
    /**
     * The pattern is cleared only if it is still marked Wrong, so a new attempt begun within the
     * delay is not wiped.
     */
    private val wrongResetAction: () -> Unit = {
        // Clear the pattern if it is still shown as wrong
        if (findViewById<PatternView>(ViewIds.pattern).displayMode == PatternView.DisplayMode.Wrong) {
            findViewById<PatternView>(ViewIds.pattern).clearPattern()
        }
    }

    /**
     * Definition of the listener for lock view events
     */
    interface LockViewListener {
        fun onPatternSuccess()
        fun onPatternFailure()
    }

    /**
     * Hash of the pattern that unlocks this view
     */
    var patternSha1: String? = null

    /**
     * Passed on to the stealth mode of the pattern view
     */
    var stealthModeEnabled: Boolean? = null
        set(inStealthMode) {
            // The value is forwarded to the pattern view; assigning null throws because of the !!.
            field = inStealthMode
            findViewById<PatternView>(ViewIds.pattern).setInStealthMode(field!!)
        }
    /**
     * Notified when a drawn pattern has been checked
     */
    var lockViewListener: LockViewListener? = null

    init {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        li.inflate(LayoutIds.patternLock, this, true)
    }

    private fun matchesPattern(pattern: List<PatternView.Cell>): Boolean {
        // This throws a NullPointerException if patternSha1 was never set.
        return PatternEncoder.hashPattern(pattern) == patternSha1!!
    }

    override fun onPatternCleared() {

    }

    override fun onPatternDetected(pattern: MutableList<PatternView.Cell>) {
        if (matchesPattern(pattern)) {
            lockViewListener?.onPatternSuccess()
        } else {
            findViewById<TextView>(ViewIds.messageText).setText(StringIds.wrongPattern)
            findViewById<PatternView>(ViewIds.pattern).displayMode = PatternView.DisplayMode.Wrong
            // After 2000 ms the wrong pattern is cleared, unless a new attempt has reset the
            // display mode.
            findViewById<PatternView>(ViewIds.pattern).postDelayed({ wrongResetAction() }, 2000)
            AccessibilityAnnouncer.announceForAccessibility(findViewById<TextView>(ViewIds.messageText), findViewById<TextView>(ViewIds.messageText).text)
            lockViewListener?.onPatternFailure()
        }
    }

    override fun onPatternCellAdded(pattern: MutableList<PatternView.Cell>) {

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        findViewById<TextView>(ViewIds.messageText).setText(StringIds.drawPattern)
        AccessibilityAnnouncer.announceForAccessibility(findViewById<TextView>(ViewIds.messageText), findViewById<TextView>(ViewIds.messageText).text)
        // The listener is set only on attach, so no drawn pattern is checked before the layout is
        // attached.
        findViewById<PatternView>(ViewIds.pattern).setOnPatternListener(this)
    }

    override fun onPatternStart() {
        // Each new attempt resets the mode to Correct, which also makes any pending
        // wrongResetAction a no-op.
        findViewById<PatternView>(ViewIds.pattern).displayMode = PatternView.DisplayMode.Correct
    }

    companion object
}
