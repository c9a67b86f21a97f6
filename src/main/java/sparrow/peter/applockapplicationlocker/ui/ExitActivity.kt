/*
 * start replaces the calling activity with ExitActivity in a cleared task, which then finishes and
 * removes that task.
 */
package sparrow.peter.applockapplicationlocker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Finishes at once and removes its task, so a lock screen left unpassed leaves no trace. */
class ExitActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishAndRemoveTask()
    }

    companion object {
        fun start(activity: Activity) {
            // CLEAR_TASK with NEW_TASK empties the task that ExitActivity goes into before it
            // starts. NO_ANIMATION and EXCLUDE_FROM_RECENTS keep the exit from showing on screen
            // or in the recents list.
            val intent = Intent(activity, ExitActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            )
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
