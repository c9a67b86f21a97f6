/*
 * Face unlock screen that hands the shared lock behaviour to a LockController. The controller
 * plays sounds on success and failure, gets the first chance at back presses, finishes the screen
 * on pause if it is unlocked, and resets a settings flag on resume. The controller is created
 * before super.onCreate, but its own onCreate runs only once the camera is ready.
 */
package sparrow.peter.applockapplicationlocker.lock

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import app.camera.CameraPermissionActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.coroutines.CoroutineContext
import lock.ui.LockActivityView
import lock.ui.LockController

class ActivityUnlockFace : CameraPermissionActivity(), LockActivityView {

    private lateinit var operator: LockController

    override fun finishWithResult() {
        operator.playUnlockSound()
        super.finishWithResult()
    }

    override fun onRecognitionFailed() {
        super.onRecognitionFailed()
        operator.playFailureSound()
    }

    override fun onCoroutineError(coroutineCtx: CoroutineContext, throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    override fun onCameraReady(savedInstanceState: Bundle?) {
        operator.onCreate(savedInstanceState)
    }

    override fun onBackPressed() {
        // When handleUnlockIntent returns true the controller has dealt with the back press, so
        // the default behaviour is skipped.
        if (!operator.handleUnlockIntent()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate because the base class may call overrides such as
        // onCameraReady, which use operator.
        operator = LockController(application, this)
        super.onCreate(savedInstanceState)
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
        operator.resetSettingsFlag()
    }

    override val iconView: ImageView? get() {
        return findImageView()
    }

    override val lockButton: ImageButton? get() {
        // This screen has no lock button, so the controller receives null.
        return null
    }
}
