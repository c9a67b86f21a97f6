/*
 * Runs a two-step PIN setup: the user enters a PIN, then enters it again. A matching pair is saved
 * with PinHandler and the activity finishes with RESULT_OK. The current PinStep sets the title.
 * The error steps (too short, mismatch) return to SetPin three seconds later through resetAction,
 * or earlier when the PIN view reports it is empty. firstPin holds the first entry between the two
 * steps. setBackgroundImage shows a drawable in the logo view and tints the window with its
 * vibrant colour, falling back to green.
 */
package app.pinlock

import android.graphics.Color.GREEN
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap
import androidx.palette.graphics.Palette
import app.pinstore.PinHandler
import com.android.library.pinlockview.view.PinView
import com.zenvetor.janus.R
import androidx.core.content.ContextCompat

abstract class PinLockActivity : AppCompatActivity(), PinView.PinListener {
    private var background: Drawable? = null
    private var step: PinStep? = null
    private var firstPin: String? = null
    /**
     * Each step change updates the title and clears the digits entered; the error steps also
     * schedule a reset after 3000 ms.
     */
    private fun setStep(step: PinStep) {
        this.step = step
        findViewById<PinView>(R.id.pin_view).showTitle(resources.getString(step.labelResId))
        findViewById<PinView>(R.id.pin_view).clear()

        when (step) {
            PinStep.SetPinTooShort, PinStep.ConfirmNotMatch -> {
                findViewById<PinView>(R.id.pin_view).postDelayed({ resetAction() }, 3000)
            }
            else -> Unit
        }
    }

    /**
     * Acts only while still in an error step, so it does nothing if onPinEmpty has already moved
     * back to SetPin.
     */
    private val resetAction: () -> Unit ={
        if (step == PinStep.SetPinTooShort || step == PinStep.ConfirmNotMatch) {
            setStep(PinStep.SetPin)
        }
    }

    private enum class PinStep(@StringRes val labelResId: Int) {
        SetPin(R.string.set_pin),
        Confirm(R.string.confirm_pin),
        SetPinTooShort(R.string.set_pin_too_short),
        ConfirmNotMatch(R.string.confirm_not_match)
    }

    fun setBackgroundImage(background: Drawable?) {
        this.background = background
        findViewById<ImageView>(R.id.logo).setImageDrawable(background)
        if (background == null) {
            window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.background))
        } else {
            // Palette generates asynchronously, so the colour is applied in the callback; the
            // status bar is tinted only on API 21 and above.
            Palette.from(background.toBitmap()).generate { p: Palette? ->
                val color = p?.getVibrantColor(GREEN) ?: GREEN
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor = color
                window.decorView.setBackgroundColor(color)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_lock)

        findViewById<PinView>(R.id.pin_view).listener = this
        setStep(PinStep.SetPin)
    }

    override fun onCheckPressed() {
        when (step) {
            PinStep.SetPin -> {
                // At least 4 digits are required: 3 digits go to SetPinTooShort, while 4 are
                // stored in firstPin and move to Confirm.
                if (findViewById<PinView>(R.id.pin_view).size < 4) {
                    setStep(PinStep.SetPinTooShort)
                } else {
                    firstPin = findViewById<PinView>(R.id.pin_view).getCurrentPin()
                    setStep(PinStep.Confirm)
                }
            }
            PinStep.Confirm -> if (findViewById<PinView>(R.id.pin_view).getCurrentPin() == firstPin) {
                PinHandler.savePassword(this, firstPin)
                setResult(RESULT_OK)
                finish()
            } else {
                // After a mismatch the first PIN is discarded, so once the reset returns to SetPin
                // both entries must be made again.
                firstPin = ""
                setStep(PinStep.ConfirmNotMatch)
            }
            else -> Unit
        }
    }

    /**
     * The title is only updated here; the digits are not cleared and no reset is scheduled, so a
     * pending resetAction later finds SetPin and stops.
     */
    override fun onPinEmpty() {
        val step = step
        if (step == PinStep.SetPinTooShort || step == PinStep.ConfirmNotMatch) {
            this.step = PinStep.SetPin
            findViewById<PinView>(R.id.pin_view).setTitleString(resources.getString(this.step!!.labelResId))
        }
    }
}
