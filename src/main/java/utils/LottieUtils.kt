/*
 * Turns one Lottie run into a suspending call: a one-shot listener resumes the coroutine when the
 * animation ends or is cancelled, then removes itself.
 */
package utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.airbnb.lottie.LottieAnimationView
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object LottieUtils {

    /** Plays the animation and resumes when it ends or is cancelled. Call it on the main thread. */
    suspend fun playAndAwait(view: LottieAnimationView) {
        suspendCancellableCoroutine<Unit> { cont ->
            val listener = object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = finish()

                override fun onAnimationCancel(animation: Animator) = finish()

                private fun finish() {
                    view.removeAnimatorListener(this)
                    // Guarded because a cancelled animation reports both cancel and end, and a
                    // cancelled coroutine must not be resumed.
                    if (cont.isActive) cont.resume(Unit)
                }
            }
            view.addAnimatorListener(listener)
            // This handler may run on any thread, so the removal is posted to the view's thread.
            cont.invokeOnCancellation { view.post { view.removeAnimatorListener(listener) } }
            view.playAnimation()
        }
    }
}
