/*
 * Writes the PIN through the application-wide database's key DAO and skips null.
 */
package app.pinstore

import android.app.Application
import android.content.Context
import dao.KeyEntity
import sparrow.peter.applockapplicationlocker.database.AppDatabase

/** Stores the PIN in the keys table under type "pin". */
object PinHandler {
    fun savePassword(ctx: Context, pin: String?) {
        // The REPLACE insert is keyed on type, so it overwrites any earlier PIN row instead of
        // adding a second one.
        if (pin == null) return
        AppDatabase.getDatabase(ctx.applicationContext as Application).getKeyDao().insert(KeyEntity("pin", pin))
    }
}
