/*
 * Turns runtime permission requests into suspending calls. requestPermission adds a
 * PermissionRequestFragment, which launches the system dialog in its onCreate and reports back
 * through onResult. That callback resumes the waiting coroutine with a GetPermissionResult, and
 * destruction of the lifecycle cancels the wait instead. openSettingsAndAwaitResume sends the user
 * to the app's settings page and suspends until the activity has paused and then resumed.
 */
package permissions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import common.startActivitySafely
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Asks for [permission] through a headless fragment added to [fm]; the fragment is removed when
 * the answer arrives or the call is cancelled, which also happens when [lifecycle] is destroyed.
 */
suspend fun requestPermission(fm: FragmentManager, lifecycle: Lifecycle, permission: String): GetPermissionResult {
    val fragment = PermissionRequestFragment()
    // The permission travels in the arguments, where the fragment reads it in onCreate.
    fragment.arguments = Bundle().apply { putString(PermissionRequestFragment.KEY_PERMISSION, permission) }
    try {
        return suspendCancellableCoroutine { cont ->
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) cont.cancel()
            }
            lifecycle.addObserver(observer)
            // Any cancellation, including the one the ON_DESTROY observer triggers, unregisters
            // the observer, so no observer outlives the call.
            cont.invokeOnCancellation { lifecycle.removeObserver(observer) }
            // This must be set before the fragment is added. onCreate reads it once, and a null
            // callback makes the fragment remove itself without asking.
            fragment.onResult = { result ->
                lifecycle.removeObserver(observer)
                cont.resume(result)
            }
            // commit only schedules the transaction. The fragment's onCreate, and with it the
            // dialog, runs once the transaction executes.
            fm.beginTransaction().add(fragment, PermissionRequestFragment.TAG).commit()
        }
    } finally {
        // Runs after a result, a cancellation or a failure alike. commitAllowingStateLoss lets the
        // removal go through even after the activity has saved its state, where commit would
        // throw.
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }
}

/** Opens this app's page in the system settings and returns when [lifecycle] resumes again. */
suspend fun openSettingsAndAwaitResume(activity: Activity, lifecycle: Lifecycle) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
    suspendCancellableCoroutine<Unit> { cont ->
        val observer = object : LifecycleEventObserver {
            // addObserver replays the events up to the current state; only a resume that follows
            // a pause counts as coming back.
            private var paused = false

            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_PAUSE) {
                    paused = true
                } else if (event == Lifecycle.Event.ON_RESUME && paused) {
                    lifecycle.removeObserver(this)
                    cont.resume(Unit)
                }
            }
        }
        lifecycle.addObserver(observer)
        cont.invokeOnCancellation { lifecycle.removeObserver(observer) }
        // When startActivitySafely returns false, the observer is dropped and the call returns at
        // once rather than waiting for a pause and resume that will not follow.
        if (!activity.startActivitySafely(intent)) {
            lifecycle.removeObserver(observer)
            cont.resume(Unit)
        }
    }
}

/**
 * Launches the system permission request from onCreate and hands the answer to [onResult].
 */
class PermissionRequestFragment : Fragment() {
    /**
     * Set by requestPermission before the fragment is added. A fragment the system recreates is a
     * new instance, so this field is null there.
     */
    internal var onResult: ((GetPermissionResult) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callback = onResult
        if (callback == null) {
            // Restored after recreation: nobody waits for this request any more.
            parentFragmentManager.beginTransaction().remove(this).commit()
            return
        }
        val permission = requireArguments().getString(KEY_PERMISSION)!!
        // The launcher is registered in onCreate, before the fragment starts, as
        // registerForActivityResult requires, and it is launched straight away.
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            callback(
                when {
                    granted -> GetPermissionResult.Granted
                    // A denial with the rationale flag set means the system will still show the
                    // dialog. A denial without it is treated as NeverAskAgain.
                    shouldShowRequestPermissionRationale(permission) -> GetPermissionResult.Denied.CanAskAgain
                    else -> GetPermissionResult.Denied.NeverAskAgain
                }
            )
        }.launch(permission)
    }

    internal companion object {
        const val KEY_PERMISSION = "permission"
        const val TAG = "permissions.request"
    }
}
