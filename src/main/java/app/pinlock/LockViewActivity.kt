/*
 * Shows a PinLockView as the whole screen and, when it reports success, returns RESULT_OK and
 * finishes; failures are ignored. settingsButton and logoView look up views inside that PIN view,
 * so they are valid only after onCreate has set the lateinit lockViewPin.
 */
package app.pinlock

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.pinlock2.PinLockView
import com.zenvetor.janus.R

open class LockViewActivity : AppCompatActivity(), PinLockView.PinListener {
    private lateinit var lockViewPin: PinLockView
    private fun setupLockView() {
        lockViewPin = PinLockView(this).apply {
            lockViewListener = this@LockViewActivity
            // Inside apply, findViewById searches the PIN view, while setContentView resolves to
            // the activity and installs the PIN view as its content.
            findViewById<ImageButton>(R.id.btn_settings).visibility = View.VISIBLE
            setContentView(this)
        }
    }

    override fun onFailure() {}
    override fun onSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    val settingsButton: ImageButton
        get() = lockViewPin.findViewById<ImageButton>(R.id.btn_settings)
    val logoView
        get() = lockViewPin.findViewById<ImageView>(R.id.logo)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupLockView()
    }
}
