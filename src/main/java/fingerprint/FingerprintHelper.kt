/*
 * Wraps one FingerprintManager authentication at a time. startListening begins it with a fresh
 * CancellationSignal and shows the icon. The authentication callback maps success, a rejected
 * finger and errors onto Callback. stopListening cancels through the stored signal.
 */
package fingerprint

import android.annotation.SuppressLint
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.view.View
import android.widget.ImageView
import java.lang.ref.WeakReference

/**
 * Listens for a fingerprint through [manager] and reports the outcome to [callback]; the icon is
 * shown while listening.
 */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
class FingerprintHelper(
    private val manager: FingerprintManager,
    private val iconRef: WeakReference<ImageView>,
    private val callback: Callback,
) {
    interface Callback {
        fun onAuthSucceeded()
        fun onAuthFailed()
        fun onFingerprintIdle()
    }

    /**
     * Null while not listening; startListening sets it and stopListening clears it.
     */
    private var cancellationSignal: CancellationSignal? = null

    private val authCallback = object : FingerprintManager.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
            callback.onAuthSucceeded()
        }

        override fun onAuthenticationFailed() {
            callback.onAuthFailed()
        }

        // Every error, whatever its code, is reported as idle.
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
            callback.onFingerprintIdle()
        }
    }

    fun isAvailable(): Boolean = manager.isHardwareDetected && manager.hasEnrolledFingerprints()

    fun startListening() {
        // Without fingerprint hardware or an enrolled finger, nothing starts and the icon stays as
        // it is.
        if (!isAvailable()) return
        val signal = CancellationSignal().also { cancellationSignal = it }
        manager.authenticate(null, signal, 0, authCallback, null)
        iconRef.get()?.visibility = View.VISIBLE
    }

    fun stopListening() {
        cancellationSignal?.cancel()
        cancellationSignal = null
    }
}
