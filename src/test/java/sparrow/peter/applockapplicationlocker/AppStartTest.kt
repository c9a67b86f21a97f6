/*
 * Launches the app the way the launcher does and checks that the entry screen forwards to the main
 * screen with its list of lockable apps. With a pattern stored and the self-lock switch turned
 * off, the test expects the entry screen's first start to be MainActivity.
 */
package sparrow.peter.applockapplicationlocker

import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvetor.janus.R
import dao.KeyEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.ui.EntryActivity
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity
import testing.startHost

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherOpensMainActivityWithLockerList() {
        startHost()
        val app = RuntimeEnvironment.getApplication()
        // Robolectric creates the application declared in the manifest, so this confirms App is
        // that class.
        assertEquals(App::class.java, app.javaClass)
        AppDatabase.getDatabase(app).getKeyDao().insert(KeyEntity("pattern", "x"))
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.key_lock_this_app), false).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val entry = Robolectric.buildActivity(EntryActivity::class.java, launch).setup().get()
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Runs posted work so the list is set up before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(main.findViewById<RecyclerView>(R.id.locker_list))
    }
}
