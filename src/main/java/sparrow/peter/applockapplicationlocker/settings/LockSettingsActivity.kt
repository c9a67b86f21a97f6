/*
 * Shows three switch preferences built in code: sound, vibration and hiding the pattern. The
 * activity hosts LockSettingsFragment in its content view. Each switch stores its state under a
 * key taken from a string resource, so any reader of these settings must use the same resources.
 */
package sparrow.peter.applockapplicationlocker.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.zenvetor.janus.R

/** The lock screen's settings: the switches Settings2 reads from the default SharedPreferences. */
class LockSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_lock_settings)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, LockSettingsFragment()).commit()
        }
    }

    class LockSettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The preference manager creates the screen, so switches added to it store their
            // values in its SharedPreferences.
            val screen = preferenceManager.createPreferenceScreen(preferenceManager.context)
            // Sound and vibration default to on, and hiding the pattern defaults to off.
            screen.addSwitch(R.string.key_enable_sound, R.string.pref_sound, true)
            screen.addSwitch(R.string.key_enable_vibration, R.string.pref_vibration, true)
            screen.addSwitch(R.string.key_hide_pattern, R.string.pref_hide_pattern, false)
            preferenceScreen = screen
        }

        // Key and default are set before adding, so the persisted value or the default is read.
        private fun PreferenceScreen.addSwitch(keyRes: Int, titleRes: Int, default: Boolean) {
            addPreference(SwitchPreferenceCompat(context).apply {
                key = getString(keyRes)
                setTitle(titleRes)
                setDefaultValue(default)
            })
        }
    }
}
