/*
 * Two helpers act on an activity's own launch and task. One strips the task-launch flags from the
 * intent the activity holds. The other hides the activity's task from the recent-apps screen by
 * finding it among the app's tasks.
 */
package activities

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build

object ActivityUtils {
    /** Drops the task-launch flags from the intent the activity was started with. */
    fun clearTaskFlags(a: Activity) {
        val intent = a.intent ?: return
        intent.flags = intent.flags and
            (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).inv()
    }

    /** Keeps the activity's task out of the recent-apps screen. */
    @Suppress("DEPRECATION")
    fun removeFromRecents(a: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        val am = a.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // If no app task has this activity's task id, the call has no effect.
        am.appTasks.firstOrNull { it.taskInfo.id == a.taskId }?.setExcludeFromRecents(true)
    }
}
