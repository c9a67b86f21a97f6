/*
 * Looks up the key of type "pin" through the key DAO and compares its value with the entered
 * string. With no stored key, every check fails.
 */
package pincheck

import android.app.Application
import android.content.Context
import sparrow.peter.applockapplicationlocker.database.AppDatabase

/** Checks an entered PIN against the one stored under type "pin". */
object PinChecker {
    fun check(ctx: Context, pin: String): Boolean {
        val stored = AppDatabase.getDatabase(ctx.applicationContext as Application).getKeyDao().getByType("pin")
        return stored != null && stored.value == pin
    }
}
