/*
 * Lock screen view that checks a typed PIN through PinChecker and, on API 23+, a fingerprint
 * through FingerprintHelper, reporting both outcomes to one PinListener. Attaching to a window
 * makes it the PinView listener, enters the confirm state and starts fingerprint listening;
 * detaching stops listening. A wrong PIN moves to a wrong-pin state that returns to confirm after
 * three seconds or when the entry empties.
 */
package app.pinlock2

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.pinlock.R
import com.android.library.pinlockview.view.PinView
import fingerprint.FingerprintHelper
import pincheck.PinChecker
import android.widget.Toast
import java.lang.ref.WeakReference

open class PinLockView constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(ctx, attrs, defStyleAttr), PinView.PinListener, FingerprintHelper.Callback {

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Each state carries the string resource shown as the PinView title.
     */
    private enum class PinState(val stringResId: Int) {
        Confirm(R.string.pin_confirm), PinWrong(R.string.pin_wrong),
    }

    private var fingerprint: FingerprintHelper? = null

    private var state: PinState? = null

    private var listener: PinLockView.PinListener? = null

    // Returns from the wrong-pin message to the confirm prompt
    private val resetAction: () -> Unit = {
        if (state == PinState.PinWrong) {
            setState(PinState.Confirm)
        }
    }

    init {
        LayoutInflater.from(ctx).inflate(R.layout.view_pin_lock, this, true)
    }

    private fun setupConfirmState() {
        (findCachedView(R.id.pin_view) as PinView).setTitleVisible(true)

        (findCachedView(R.id.pin_view) as PinView).listener = this@PinLockView
        setState(PinState.Confirm)
    }

    /**
     * A null fingerprint service returns early, leaving the icon shown and fingerprint null; the
     * icon is hidden below API 23 or when setup throws.
     */
    private fun setupFingerprint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fingerprintManager =
                context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager? ?: return
            fingerprint =
                FingerprintHelper(
                    fingerprintManager,
                    WeakReference(findCachedView(R.id.fingerprint_icon) as ImageView),
                    this
                )
            // Missing hardware or an unavailable helper skips listening but keeps the icon
            // visible.
            try {
                if (fingerprintManager.isHardwareDetected &&
                    fingerprint!!.isAvailable()
                ) {
                    fingerprint!!.startListening()
                }
            } catch (e: SecurityException) {
                (findCachedView(R.id.fingerprint_icon) as ImageView).visibility = GONE
            }catch (e: NullPointerException) {
                (findCachedView(R.id.fingerprint_icon) as ImageView).visibility = GONE
            }
        } else {
            (findCachedView(R.id.fingerprint_icon) as ImageView).visibility = GONE
        }
    }

    private fun setState(newState: PinState) {
        state = newState

        (findCachedView(R.id.pin_view) as PinView).clear()
        (findCachedView(R.id.pin_view) as PinView).showTitle(context.resources.getString(newState.stringResId))

        when (newState) {
            // The reset is posted on the PinView's queue; resetAction re-checks the state when it
            // runs, so it only acts if the view is still in PinWrong.
            PinState.PinWrong -> {
                (findCachedView(R.id.pin_view) as PinView).postDelayed(
                    resetAction,
                    3000
                )
            }
            else -> Unit
        }
    }

    override fun onAuthSucceeded() {
        listener?.onSuccess()
    }

    override fun onAuthFailed() {
        Toast.makeText(context, R.string.auth_failed, Toast.LENGTH_SHORT).show()

        listener?.onFailure()
    }

    override fun onCheckPressed() {
        // Check presses during PinWrong are ignored until the state returns to Confirm.
        if (state == PinState.Confirm) {
            if (PinChecker.check(context, (findCachedView(R.id.pin_view) as PinView).getCurrentPin())) {
                listener?.onSuccess()
            } else {
                listener?.onFailure()
                // Failure is reported before setState clears the entry and shows the wrong-pin
                // title.
                setState(PinState.PinWrong)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // This runs on every attach, so the confirm state and fingerprint listening restart each
        // time.
        setupConfirmState()

        setupFingerprint()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        fingerprint?.stopListening()
    }

    override fun onPinEmpty() {
        // This sets the state directly rather than through setState, so the entry is not cleared
        // and no reset is posted.
        state = PinState.Confirm
        (findCachedView(R.id.pin_view) as PinView).setTitleString(context.resources.getString(state!!.stringResId))
    }

    override fun onFingerprintIdle() = Unit

    /**
     * The public accessor for the listener that receives both PIN and fingerprint outcomes.
     */
    var lockViewListener: PinListener?
        get() = listener
        set(value) {
            listener = value
        }

    private fun findCachedView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    interface PinListener {
        fun onSuccess()
        fun onFailure()
    }
}
