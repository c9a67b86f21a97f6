/*
 * Holds the exit path of lock screens. NEW_TASK lets the home intent bring up the launcher in its
 * own task, and only then does the lock screen finish.
 */
package unlock

import android.app.Activity
import android.content.Intent

object UnlockActions {

    /** Back on a lock screen: the home screen comes to the front and the lock screen closes. */
    fun handleUnlockRequest(activity: Activity) {
        val home = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(home)
        activity.finish()
    }
}
