/*
 * Bridges the activity result registry to a suspend call. Each call registers a one-off launcher
 * under a fresh key, launches the intent and resumes with the result. The launcher is unregistered
 * on every outcome: result, cancellation or launch failure.
 */
package awaitresult

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import kotlinx.coroutines.suspendCancellableCoroutine
import resultfailure.ActivityResultException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Counter for those keys. Because it is atomic, two concurrent calls never get the same key.
 */
private val nextKey = AtomicInteger()

/**
 * Starts [intent] for a result through the activity's result registry and returns that result.
 * Throws ActivityResultException when the activity cannot be launched.
 */
suspend fun Fragment.awaitResult(intent: Intent): ActivityResult = suspendCancellableCoroutine { cont ->
    val registry = requireActivity().activityResultRegistry
    // lateinit lets the result callback unregister the launcher it belongs to.
    lateinit var launcher: ActivityResultLauncher<Intent>
    launcher = registry.register("awaitResult#" + nextKey.getAndIncrement(), ActivityResultContracts.StartActivityForResult()) { result ->
        launcher.unregister()
        cont.resume(result)
    }
    cont.invokeOnCancellation { launcher.unregister() }
    try {
        launcher.launch(intent)
    } catch (e: RuntimeException) {
        launcher.unregister()
        cont.resumeWithException(ActivityResultException(e))
    }
}
