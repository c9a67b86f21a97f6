/*
 * Lets the user set a new pattern by drawing it twice. The PatternView reports to this activity as
 * its listener. onPatternDetected picks the next Stage from the current one, and applyStage
 * updates the message, input state and display mode. A first pattern of at least four cells is
 * stored in a ViewModel. A second pattern that equals it ends the screen with RESULT_OK and the
 * hashed pattern under "pattern_sha1". The stage and the first pattern live in the ViewModel, so
 * they survive recreation.
 */
package app.patternlock

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.android.library.patternlockview.view.PatternView
import androidx.palette.graphics.Palette
import app.pattern.AccessibilityAnnouncer
import app.pattern.PatternEncoder

/**
 * Class implementing pattern lock screen to set a new pattern.
 */
abstract class PatternSetupActivity : AppCompatActivity(), PatternView.OnPatternListener {
    /**
     * Property to store the drawable set as the background image.
     */
    private var backgroundDrawable: Drawable? = null

    /**
     * Stores the given stage in the view model and applies it to the message and the pattern view.
     */
    private fun applyStage(stage: Stage) {
        // The old stage is read before it is overwritten, so the accessibility announcement below
        // fires only on a real change.
        val oldStage = viewModel.stage
        viewModel.stage = stage
        findViewById<TextView>(R.id.message_text).text = when (stage) {
            Stage.DrawTooShort -> {
                // Only DrawTooShort has a formatted message; 4 fills its placeholder and matches
                // the minimum size checked in onPatternDetected.
                getString(stage.messageResId, 4)
            }

            else -> resources.getString(stage.messageResId)
        }
        // DrawValid and ConfirmCorrect turn input off; every other stage accepts drawing.
        findViewById<PatternView>(R.id.pattern_view).setInputEnabled(stage.inputEnabled)
        when (stage) {
            Stage.Draw,
            Stage.Confirm,
                -> {
                // Draw and Confirm start from an empty grid, so the first drawing is not left
                // visible when confirmation begins.
                findViewById<PatternView>(R.id.pattern_view).clearPattern()
            }

            Stage.DrawTooShort,
            Stage.ConfirmWrong,
                -> {
                findViewById<PatternView>(R.id.pattern_view).displayMode = PatternView.DisplayMode.Wrong
                // A rejected pattern stays in Wrong mode for 2000 ms, then resetAction clears it
                // unless a new drawing has already started.
                findViewById<PatternView>(R.id.pattern_view).postDelayed({ resetAction() }, 2_000)
            }

            else -> {
                // Ignored.
            }
        }
        // For example, two wrong confirmations in a row announce the message only once. DrawValid
        // followed by Confirm announces both.
        if (oldStage != stage) {
            AccessibilityAnnouncer.announceForAccessibility(
                findViewById<TextView>(R.id.message_text),
                findViewById<TextView>(R.id.message_text).text
            )
        }
    }

    /**
     * Not used.
     */
    override fun onPatternCleared() {
        // do nothing.
    }

    /**
     * Not used.
     */
    override fun onPatternCellAdded(pattern: List<PatternView.Cell>) {
        // do nothing.
    }

    /**
     * Called when a complete pattern has been entered by the user.
     */
    override fun onPatternDetected(newPattern: List<PatternView.Cell>) {
        when (viewModel.stage) {
            Stage.Draw,
            Stage.DrawTooShort,
                -> {
                // For example, 3 cells lead to DrawTooShort and 4 cells are accepted. A second
                // short try, made while in DrawTooShort, is checked the same way.
                if (newPattern.size < 4) {
                    applyStage(Stage.DrawTooShort)
                } else {
                    // The cells are copied into a new list, so the stored pattern does not depend
                    // on the list instance the view passed in.
                    viewModel.pattern = ArrayList(newPattern)
                    applyStage(Stage.DrawValid)
                    // DrawValid is applied and at once replaced by Confirm, which clears the grid
                    // and asks for the pattern again.
                    applyStage(Stage.Confirm)
                }
            }

            Stage.Confirm,
            Stage.ConfirmWrong,
                -> {
                // List equality compares cells in order, so the same cells drawn in another order
                // give ConfirmWrong.
                if (newPattern == viewModel.pattern) {
                    applyStage(Stage.ConfirmCorrect)
                    // ConfirmCorrect turns input off before the result is set and the activity
                    // finishes.
                    finishWithPattern(newPattern)
                } else {
                    applyStage(Stage.ConfirmWrong)
                }
            }

            else -> throw IllegalStateException(
                "Unexpected stage ${viewModel.stage} when entering the pattern."
            )
        }
    }

    /**
     * Sets the background image and colors the window from it.
     */
    fun setBackgroundImage(drawable: Drawable?) {
        backgroundDrawable = drawable
        findViewById<ImageView>(R.id.image_view).setImageDrawable(drawable)
        // With no drawable, the window falls back to the pattern_background color resource.
        if (drawable == null) {
            window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.pattern_background))
        } else {
            // Palette generates in the background and calls back with the result. Green is used
            // when there is no palette or no vibrant swatch.
            Palette.from(drawable.toBitmap()).generate { palette ->
                val color = palette?.getVibrantColor(Color.GREEN) ?: Color.GREEN
                // statusBarColor exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = color
                }
                window.decorView.setBackgroundColor(color)
            }
        }
    }

    /**
     * Called when the activity is initially created to set up the UI views and attach response handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pattern_setup)
        // The listener is registered before the first stage is applied, so no drawing events are
        // missed.
        findViewById<PatternView>(R.id.pattern_view).setOnPatternListener(this)
        findViewById<ImageButton>(R.id.btn_settings).visibility = View.GONE
        // Draw is applied only on first creation. After recreation, the ViewModel still holds the
        // stage and the first pattern.
        if (savedInstanceState == null) {
            applyStage(Stage.Draw)
        }
    }

    /**
     * Returns the hash of the confirmed pattern as the result and exits this screen.
     */
    private fun finishWithPattern(pattern: List<PatternView.Cell>) {
        // The caller receives only the value from PatternEncoder.hashPattern, never the cells
        // themselves.
        setResult(RESULT_OK, Intent().putExtra(
            "pattern_sha1",
            PatternEncoder.hashPattern(pattern)
        ))
        finish()
    }

    /**
     * Shows the drawing message with the pattern in the correct display mode.
     */
    override fun onPatternStart() {
        findViewById<TextView>(R.id.message_text).setText(R.string.pattern_drawing)
        // Switching to Correct mode also stops a pending resetAction from clearing the pattern now
        // being drawn.
        findViewById<PatternView>(R.id.pattern_view).displayMode = PatternView.DisplayMode.Correct
    }

    /**
     * Returns a reference to the Jetpack [androidx.lifecycle.ViewModel] used by this view.
     */
    private val viewModel: PatternViewModel by lazy {
        // The provider is scoped to this activity, so it returns the same PatternViewModel across
        // configuration changes. The lazy lookup first runs in onCreate through applyStage.
        ViewModelProvider(this)[PatternViewModel::class.java]
    }

    /**
     * Class defining Jetpack [androidx.lifecycle.ViewModel] shared by the view.
     */
    class PatternViewModel : ViewModel() {
        /**
         * The current stage of the UI.
         */
        var stage: Stage = Stage.Draw

        /**
         * Stores the first pattern entered by the user, to be compared with the confirmed one.
         */
        var pattern: ArrayList<PatternView.Cell> = ArrayList()
    }

    /**
     * Defines the stages the pattern drawing view may take.
     */
    enum class Stage(val messageResId: Int, val inputEnabled: Boolean) {
        /**
         * Stage when the UI displays a Draw pattern prompt and the pattern has not been entered.
         */
        Draw(R.string.pattern_draw, true),

        /**
         * Stage when the UI displays a Draw prompt and the pattern entered is too short.
         */
        DrawTooShort(R.string.pattern_draw_too_short, true),

        /**
         * Stage when the UI displays a Draw pattern prompt and the pattern entered is valid.
         */
        DrawValid(R.string.pattern_draw_valid, false),

        /**
         * Stage when the UI displays a Confirm pattern prompt and the pattern has not been re-entered.
         */
        Confirm(R.string.pattern_confirm, true),

        /**
         * Stage when the UI displays a Confirm pattern prompt and an incorrect pattern has been re-entered.
         */
        ConfirmWrong(R.string.pattern_confirm_wrong, true),

        /**
         * Stage when the UI displays a Confirm pattern prompt and a correct pattern has been re-entered.
         */
        ConfirmCorrect(R.string.pattern_confirm_correct, false),
    }

    companion object {
        /**
         * Clears the pattern if it is still shown in the wrong display mode.
         */
        private fun PatternSetupActivity.resetAction() {
            // The mode check skips the clear when onPatternStart has already switched the view to
            // Correct within the 2000 ms delay.
            if (findViewById<PatternView>(R.id.pattern_view).displayMode == PatternView.DisplayMode.Wrong) {
                findViewById<PatternView>(R.id.pattern_view).clearPattern()
            }
        }
    }
}
