/*
 * Camera2 helpers that find the front camera, read the sensor and display rotations, and turn the
 * callback-based open and capture-session calls into suspending ones. A caller opens the device
 * with openCamera, which needs the CAMERA permission to be held already, then passes the device
 * and its target surfaces to createCaptureSession. Callbacks run on the given handler, or on the
 * calling thread's looper when it is null.
 */
package utils

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.view.Surface
import android.view.WindowManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object CameraUtils {

    /** The id of the first front-facing camera, or null when there is none. */
    fun getFrontCameraId(cm: CameraManager): String? = cm.cameraIdList.firstOrNull {
        // Cameras without a LENS_FACING value compare unequal and are skipped, and the first match
        // in cameraIdList order wins.
        cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT
    }

    /**
     * Returns 0 when the characteristic is absent.
     */
    fun getSensorOrientation(cm: CameraManager, id: String): Int =
        cm.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

    /** The rotation of the default display in degrees: 0, 90, 180 or 270. */
    @Suppress("DEPRECATION")
    fun getDisplayRotation(ctx: Context): Int {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Any value other than the three named rotations, ROTATION_0 included, maps to 0.
        return when (wm.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /** Opens the camera; fails when it reports an error or disconnects before opening. */
    @SuppressLint("MissingPermission")
    suspend fun openCamera(cm: CameraManager, id: String, handler: Handler?): CameraDevice =
        suspendCancellableCoroutine { cont ->
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    // A device that opens after the call was cancelled is closed at once, not left
                    // open with no owner.
                    if (cont.isActive) cont.resume(device) else device.close()
                }

                override fun onDisconnected(device: CameraDevice) {
                    // The device is closed before the call fails, so the caller never receives it.
                    device.close()
                    if (cont.isActive) cont.resumeWithException(RuntimeException("Camera $id disconnected"))
                }

                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    // error is the StateCallback error code, kept in the message.
                    if (cont.isActive) cont.resumeWithException(RuntimeException("Camera $id error $error"))
                }
            }, handler)
        }

    /**
     * Uses the list-of-surfaces overload of createCaptureSession, which is deprecated on newer
     * Android, hence the suppression.
     */
    @Suppress("DEPRECATION")
    suspend fun createCaptureSession(
        device: CameraDevice,
        targets: List<Surface>,
        handler: Handler?,
    ): CameraCaptureSession = suspendCancellableCoroutine { cont ->
        device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // A session that arrives after cancellation is not delivered.
                if (cont.isActive) cont.resume(session)
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                if (cont.isActive) {
                    // The failure reaches the caller as a RuntimeException that names the camera.
                    cont.resumeWithException(RuntimeException("Camera ${device.id} session configuration failed"))
                }
            }
        }, handler)
    }
}
