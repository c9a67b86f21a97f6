/*
 * Robolectric tests of the unlock, lock-settings and entry screens. The first starts
 * ActivityUnlockPin with an UNLOCK_APP intent naming a locked package. It expects back to send the
 * user home, and leaving for LockSettingsActivity to keep the screen alive. Returning and pausing
 * again should send it out through ExitActivity, and the right PIN should finish it with RESULT_OK
 * and a verification time. The second clicks three settings switches and reads them back through
 * Settings2. The third runs EntryActivity's own PIN check, failing and passing, and then with
 * lock-this-app off.
 */
package sparrow.peter.applockapplicationlocker.lock

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import app.lock.util.Settings2
import app.pinstore.PinHandler
import com.zenvetor.janus.R
import dao.KeyEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.settings.LockSettingsActivity
import sparrow.peter.applockapplicationlocker.ui.EntryActivity
import sparrow.peter.applockapplicationlocker.ui.ExitActivity
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity
import testing.startHost

@RunWith(RobolectricTestRunner::class)
class UnlockAppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read builds a fresh intent and no extras carry over between activities.
     */
    private val unlockApp get() = Intent(app, ActivityUnlockPin::class.java)
        .setAction("android.intent.action.UNLOCK_APP").putExtra("android.intent.extra.PACKAGE", "com.locked")

    /**
     * Taps each view by dispatching a down and then an up touch event, in the order given, so 1,
     * 2, 3, 4 and then check enters the PIN 1234 saved beforehand.
     */
    private fun press(a: Activity, vararg ids: Int) = ids.forEach { id ->
        val b = a.findViewById<View>(id)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEach { b.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }
    }

    @Test
    fun unlockScreenBackPauseSettingsAndPass() {
        startHost()
        var pin = Robolectric.buildActivity(ActivityUnlockPin::class.java, unlockApp).setup()
        pin.get().onBackPressed()
        // Back is expected to go to the home screen rather than reveal the locked app.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(pin.get().isFinishing)

        pin = Robolectric.buildActivity(ActivityUnlockPin::class.java, unlockApp).setup()
        pin.get().settingsButton.performClick()
        assertEquals(LockSettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Stopping while settings is open must neither finish the screen nor start anything.
        pin.pause().stop()
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(pin.get().isFinishing)
        // Coming back from settings and pausing again without unlocking is expected to leave
        // through ExitActivity and finish the unlock screen.
        pin.restart().start().resume().pause()
        val exit = shadowOf(app).nextStartedActivity
        assertEquals(ExitActivity::class.java.name, exit.component!!.className)
        assertTrue(pin.get().isFinishing)
        // ExitActivity is expected to finish itself already during create.
        assertTrue(Robolectric.buildActivity(ExitActivity::class.java, exit).create().get().isFinishing)

        PinHandler.savePassword(app, "1234")
        pin = Robolectric.buildActivity(ActivityUnlockPin::class.java, unlockApp).setup()
        press(pin.get(), R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_check)
        pin.pause()
        assertTrue(pin.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pin.get()).resultCode)
        // A positive last-verified time is what LockServiceTest sets to let the just-unlocked app
        // through.
        assertTrue(Settings2.getLastTimeVerified() > 0)
        // A successful unlock must not send the user out through ExitActivity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun lockSettingsSwitchesWriteSettings() {
        startHost()
        val settings = Robolectric.buildActivity(LockSettingsActivity::class.java).setup().get()
        // Runs posted main-looper work so the settings fragment is attached before it is fetched;
        // single() fails if there are none or several.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = settings.supportFragmentManager.fragments.single() as LockSettingsActivity.LockSettingsFragment
        listOf(R.string.key_enable_sound, R.string.key_enable_vibration, R.string.key_hide_pattern)
            .forEach { fragment.findPreference<SwitchPreferenceCompat>(app.getString(it))!!.performClick() }
        assertFalse(Settings2.getEnableSound())
        assertFalse(Settings2.getEnableVibration())
        assertTrue(Settings2.getHidePattern())
    }

    @Test
    fun appOpenedWithLockThisAppOnAndOff() {
        startHost()
        // Both a pattern key and a PIN are stored; lock type 1 selects the PIN screen, as
        // LockServiceTest also shows for types 0, 1 and 2.
        AppDatabase.getDatabase(app).getKeyDao().insert(KeyEntity("pattern", "x"))
        PinHandler.savePassword(app, "1234")
        Settings2.setLockType("1")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        for (pass in listOf(false, true)) {
            val entry = Robolectric.buildActivity(EntryActivity::class.java, launch).setup().get()
            // EntryActivity asks through startActivityForResult with no action, unlike the
            // UNLOCK_APP intent in the first test, and backing out here must not start the home
            // screen.
            val ask = shadowOf(entry).nextStartedActivityForResult.intent
            assertEquals(ActivityUnlockPin::class.java.name, ask.component!!.className)
            assertNull(ask.action)
            // Drops what EntryActivity queued on the application, so the later null check sees
            // only what the PIN screen started.
            shadowOf(app).clearNextStartedActivities()
            val pin = Robolectric.buildActivity(ActivityUnlockPin::class.java, ask).setup()
            if (pass) press(pin.get(), R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_check)
            else pin.get().onBackPressed()
            pin.pause()
            assertTrue(pin.get().isFinishing)
            assertNull(shadowOf(app).nextStartedActivity)
            // Robolectric does not pass a finished activity's result back, so the PIN screen's
            // result code is delivered to EntryActivity by hand.
            shadowOf(entry).receiveResult(ask, shadowOf(pin.get()).resultCode, null)
            assertTrue(entry.isFinishing)
            // MainActivity is expected only after a correct PIN; a cancelled check just finishes
            // EntryActivity.
            assertEquals(pass, shadowOf(entry).nextStartedActivity?.component?.className == MainActivity::class.java.name)
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.key_lock_this_app), false).commit()
        // With lock-this-app off, EntryActivity is expected to open MainActivity at once, with no
        // unlock request.
        val entry = Robolectric.buildActivity(EntryActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
    }
}
