/*
 * Reports whether a key of type "pin" exists, by a lookup through the app database's key DAO.
 */
package passcode

import android.app.Activity
import sparrow.peter.applockapplicationlocker.database.AppDatabase

/** Whether a PIN has been registered. */
object PasscodeState {
    fun passcodePassed(activity: Activity): Boolean =
        AppDatabase.getDatabase(activity.application).getKeyDao().getByType("pin") != null
}
