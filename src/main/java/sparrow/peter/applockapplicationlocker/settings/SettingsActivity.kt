/*
 * Hosts SettingsFragment in the content view and lets sub-screens replace it through showFragment.
 */
package sparrow.peter.applockapplicationlocker.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.settings.SettingsFragment
import com.zenvetor.janus.R

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_settings)
        // A recreated activity gets its fragment back from the fragment manager, so the fragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    /** Shows [fragment] over the settings list; back returns to the list. */
    fun showFragment(fragment: Fragment, title: String?) {
        if (title != null) {
            this.title = title
        }
        // addToBackStack(null) lets back pop this replace and bring the list back.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }
}
