/*
 * PIN unlock screen that connects LockViewActivity to a LockController. The unlock sound plays
 * before the base success handling and the failure sound after the base failure handling. The
 * controller gets the first chance at back presses and calls finishIfUnlocked on pause. The base
 * settingsButton and logoView are exposed to the controller through LockActivityView.
 */
package sparrow.peter.applockapplicationlocker.lock

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import app.pinlock.LockViewActivity
import lock.ui.LockActivityView
import lock.ui.LockController

class ActivityUnlockPin : LockViewActivity(), LockActivityView {

    private lateinit var operator: LockController

    override fun onSuccess() {
        operator.playUnlockSound()
        super.onSuccess()
    }

    override fun onFailure() {
        super.onFailure()
        operator.playFailureSound()
    }

    override val lockButton: ImageButton? get() {
        return settingsButton
    }

    override fun onBackPressed() {
        if (!operator.handleUnlockIntent()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created only after super.onCreate, so any override the base onCreate calls would find
        // operator uninitialized.
        operator = LockController(application, this)
        operator.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        operator.release()
    }

    override fun onPause() {
        super.onPause()
        operator.finishIfUnlocked()
    }

    override fun onResume() {
        super.onResume()
        // Clears the controller's settings flag each time the screen comes back to the foreground.
        operator.resetSettingsFlag()
    }

    override val iconView: ImageView get() {
        return logoView
    }
}
