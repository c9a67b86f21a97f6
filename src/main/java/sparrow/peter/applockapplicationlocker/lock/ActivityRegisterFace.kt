/*
 * Face-registration screen that forwards the three failures it overrides to Crashlytics as
 * recorded exceptions: coroutine errors, a missing front camera and capture errors.
 */
package sparrow.peter.applockapplicationlocker.lock

import app.camera.FaceRegisterActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.coroutines.CoroutineContext

class ActivityRegisterFace : FaceRegisterActivity() {

    override fun onCoroutineError(coroutineContext: CoroutineContext, throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    override fun onNoCameraFound() {
        // A missing camera arrives without a throwable, so one is built here to record it.
        FirebaseCrashlytics.getInstance().recordException(NullPointerException("frontCameraId == null"))
    }

    override fun onFaceCaptureError(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}
