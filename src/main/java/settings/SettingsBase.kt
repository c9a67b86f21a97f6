/*
 * Setting objects read through one SettingsBase, whose getter fetches the default
 * SharedPreferences anew on each access.
 */
package settings

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import appcontext.AppContextHolder

/** Settings kept in the app's default SharedPreferences, the file the preference screens write. */
abstract class SettingsBase {
    val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
}
