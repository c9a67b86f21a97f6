/*
 * Builds a lock screen around a PatternLockLayout. onCreate creates the layout, makes this
 * activity its listener and sets it as the content view. Subclasses pass the expected pattern hash
 * and the stealth flag through the protected setters, which forward them to the layout. A
 * successful pattern returns RESULT_OK and closes the screen; failures are ignored unless
 * overridden. lockViewPattern is lateinit, so the setters and view getters must run only after
 * onCreate here; earlier calls throw UninitializedPropertyAccessException.
 */
package app.patternlock

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.patternlock2.PatternLockLayout

/**
 * Class to implement a pattern lock screen.
 */
abstract class PatternLockActivity : AppCompatActivity(), PatternLockLayout.LockViewListener {
    /**
     * The pattern lock view.
     */
    private lateinit var lockViewPattern: PatternLockLayout

    /**
     * The SHA-1 hash of the pattern.
     */
    private var patternSha1: String? = null

    /**
     * Whether stealth mode is enabled.
     */
    private var stealthMode: Boolean? = null

    /**
     * Sets the lock view to be the content of this screen.
     */
    private fun setupLockView() {
        this.lockViewPattern = PatternLockLayout(this).also {
            it.lockViewListener = this
            // The settings button inside the layout is shown on this screen, so subclasses can
            // fetch it through getSettingsButton and attach behaviour.
            it.findViewById<ImageButton>(R.id.btn_settings).visibility = View.VISIBLE
        }
        setContentView(lockViewPattern)
    }

    /**
     * Sets a successful result and exits this screen.
     */
    override fun onPatternSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Does nothing by default.
     */
    override fun onPatternFailure() {
        // Do nothing by default.
    }

    /**
     * Returns a reference to the settings button.
     */
    fun getSettingsButton(): ImageButton {
        return lockViewPattern.findViewById(R.id.btn_settings)
    }

    /**
     * Returns a reference to the image view of the lock view.
     */
    fun getLogoView(): ImageView {
        return lockViewPattern.findViewById(R.id.image_view)
    }

    /**
     * Stores the SHA-1 hash of the pattern and passes it to the lock view.
     */
    protected fun setPatternSha1(patternSha1: String?) {
        // The value is kept here as well as handed to the layout, which does its own pattern
        // checking with it.
        this.patternSha1 = patternSha1
        this.lockViewPattern.patternSha1 = patternSha1
    }

    /**
     * Stores whether stealth mode is enabled and passes it to the lock view.
     */
    protected fun setStealthMode(isEnabled: Boolean?) {
        stealthMode = isEnabled
        lockViewPattern.stealthModeEnabled = isEnabled
    }

    /**
     * Overridden onCreate entry method to initialize the view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout needs the activity context that super.onCreate has set up, so it is built
        // after that call.
        setupLockView()
    }
}
