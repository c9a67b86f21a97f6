/*
 * An activity base class that gets the camera permission and then shows a face unlock view. On
 * creation it starts a coroutine that loops: it checks the permission, shows a rationale dialog
 * when needed, requests the permission, and on a permanent denial sends the user to the settings
 * screen. Only once the permission is granted does it build the LockViewFace and call
 * onCameraReady. Subclasses must implement onCameraReady and onCoroutineError.
 */
package app.camera

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.dialog.setMessageRes
import dialogs.DialogButton
import dialogs.showAndAwait
import kotlinx.coroutines.launch
import lockview.LockViewFace
import permissions.GetPermissionResult
import permissions.hasPermission
import permissions.openSettingsAndAwaitResume
import permissions.requestPermission
import kotlin.coroutines.CoroutineContext

/**
 * Gets the camera permission, then shows the face unlock view.
 */
abstract class CameraPermissionActivity : AppCompatActivity() {

    /**
     * Stays null until the permission is granted, so every use of it is null-safe.
     */
    private var cameraView: LockViewFace? = null

    private fun setupCameraView() {
        LockViewFace(this).apply {
            setContentView(this)
            // A correct face match ends the activity with RESULT_OK. A wrong match only calls the
            // onRecognitionFailed hook, so the view stays on screen.
            onCorrectListener = { finishWithResult() }
            onWrongListener = { onRecognitionFailed() }
            onInitErrorListener = { coroutineCtx, throwable -> onCoroutineError(coroutineCtx, throwable) }
        }.also { this.cameraView = it }
    }

    /**
     * Returns null when the face view has not been set up yet.
     */
    fun findImageView() = cameraView?.run { findViewById(R.id.face_image) as ImageView? }

    open fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            val fragmentManager = supportFragmentManager
            val activityLifecycle = lifecycle
            // Below API 23 the permission is granted at install time, so no runtime request is
            // needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setupCameraView()
                onCameraReady(savedInstanceState)
                return@launch
            }
            // Request the camera permission
            val permission = Manifest.permission.CAMERA
            // After the first request this count makes the rationale dialog appear before every
            // retry. For example, after a CanAskAgain denial the count is 1, so the dialog shows
            // even if shouldShowRequestPermissionRationale returns false.
            var requestCount = 0
            while (true) {
                if (hasPermission(permission)) {
                    // The permission is already granted
                    setupCameraView()
                    onCameraReady(savedInstanceState)
                    return@launch
                }
                if (requestCount > 0 || shouldShowRequestPermissionRationale(
                        permission
                    )
                ) {
                    // Explain why the permission is needed
                    val rationaleDialog = AlertDialog.Builder(this@CameraPermissionActivity)
                        .apply { setMessageRes(R.string.camera_rationale) }
                        .create()
                    // A negative answer or a dismissal both yield false, which finishes the
                    // activity without setting a result.
                    if (!rationaleDialog.showAndAwait(
                            DialogButton.positive(true),
                            DialogButton.negative(false),
                            dismissValue = false
                        )
                    ) {
                        finish()
                        return@launch
                    }
                }
                // Try to request the permission
                val result = requestPermission(fragmentManager, activityLifecycle, permission)
                requestCount++
                when (result) {
                    GetPermissionResult.Granted -> {
                        setupCameraView()
                        onCameraReady(savedInstanceState)
                        return@launch
                    }
                    is GetPermissionResult.Denied.CanAskAgain -> Unit
                    is GetPermissionResult.Denied.NeverAskAgain -> {
                        // Permanently denied: lead the user to the settings
                        val settingsDialog = AlertDialog.Builder(this@CameraPermissionActivity)
                            .apply { setMessageRes(R.string.camera_settings_rationale) }
                            .create()
                        if (!settingsDialog.showAndAwait(
                                DialogButton.positive(true),
                                DialogButton.negative(false),
                                dismissValue = false
                            )
                        ) {
                            finish()
                            return@launch
                        }
                        // After the user comes back from settings, the loop checks hasPermission
                        // again at its top, so a permission granted there is picked up.
                        openSettingsAndAwaitResume(this@CameraPermissionActivity, activityLifecycle)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Does nothing if the permission was never granted, because cameraView is still null.
        cameraView?.restart()
    }

    /**
     * Called when the face is not recognized.
     */
    open fun onRecognitionFailed() = Unit

    /**
     * The permission is granted and the face view is set up; the camera can be used now.
     */
    abstract fun onCameraReady(savedInstanceState: Bundle?)

    /**
     * Called when a coroutine fails.
     */
    abstract fun onCoroutineError(context: CoroutineContext, throwable: Throwable)

}
