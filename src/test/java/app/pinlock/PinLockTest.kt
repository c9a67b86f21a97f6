/*
 * Drives the PIN screens in Robolectric by tapping the keypad view, then checks titles, the stored
 * secret, activity results, vibration, sounds and fingerprint handling. The helpers below feed key
 * presses and advance the main looper, and each test calls startHost before building activities.
 * In the first test, registration has to finish before the unlock half, because unlocking checks
 * against the PIN that registration stored. Timed title resets happen only when later moves the
 * looper clock forward.
 */
package app.pinlock

import android.app.Activity
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.android.library.pinlockview.view.PinView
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowMediaPlayer
import app.lock.util.Settings2
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPin
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPin
import testing.startHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val digits = intArrayOf(R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
        R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9)

    /** Presses keys on the PinView: digits, '<' backspace, 'c' check. */
    private fun Activity.keys(s: String) = s.forEach {
        // Digits index the id table by their offset from '0', so '7' - '0' = 7 picks btn_7. Only
        // digits, '<' and 'c' map to keys.
        val id = when (it) { 'c' -> R.id.btn_check; '<' -> R.id.btn_backspace; else -> digits[it - '0'] }
        val b = findViewById<PinView>(R.id.pin_view).findViewById<View>(id)
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point and time make the button see a tap. Idling afterwards
        // runs whatever the click posted to the main thread.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun Activity.title() = findViewById<TextView>(R.id.title).text.toString()
    private fun Activity.pin() = findViewById<PinView>(R.id.pin_view).getCurrentPin()
    /**
     * Moves the paused main looper clock forward by s seconds and runs the tasks that fall due,
     * such as a delayed title reset.
     */
    private fun later(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Null when no key of type "pin" has been saved.
     */
    private fun storedPin() = AppDatabase.getDatabase(app).getKeyDao().getByType("pin")?.value

    @Test
    fun registerPinThenUnlockWithIt() {
        startHost()
        val reg = Robolectric.buildActivity(ActivityRegisterPin::class.java).setup().get()
        assertEquals(app.getString(R.string.set_pin), reg.title())
        // Three digits are rejected as too short. The message stays until three seconds pass, and
        // then the prompt returns.
        reg.keys("123c")
        assertEquals(app.getString(R.string.set_pin_too_short), reg.title())
        later(3)
        assertEquals(app.getString(R.string.set_pin), reg.title())
        reg.keys("1234c")
        assertEquals(app.getString(R.string.confirm_pin), reg.title())
        // The second entry matches the first, so the screen closes with RESULT_OK and saves
        // "1234".
        reg.keys("1234c")
        assertTrue(reg.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
        assertEquals("1234", storedPin())

        val sounds = mutableListOf<ShadowMediaPlayer>()
        // Every media source is reported as 100 ms long with no preparation delay. Each created
        // player is recorded, so played() can list the resource ids of the players that reached a
        // started or playback state.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, p -> sounds += p }
        fun played() = sounds.filter { it.state.name.startsWith("PLAYBACK") || it.state.name == "STARTED" }.map { it.sourceResId }
        val unlock = Robolectric.buildActivity(ActivityUnlockPin::class.java).setup().get()
        assertEquals(app.getString(R.string.pin_confirm), unlock.title())
        // A wrong PIN keeps the screen open, shows the error, vibrates for 500 ms and plays the
        // unrecognized sound.
        unlock.keys("4321c")
        assertFalse(unlock.isFinishing)
        assertEquals(app.getString(R.string.pin_wrong), unlock.title())
        assertEquals(500L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(listOf(R.raw.unrecognized), played())
        later(3)
        assertEquals(app.getString(R.string.pin_confirm), unlock.title())
        unlock.keys("1234c")
        assertTrue(unlock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).resultCode)
        // Success also stamps the last verification time and adds the unlock sound after the
        // earlier one.
        assertTrue(Settings2.getLastTimeVerified() > 0)
        assertEquals(listOf(R.raw.unrecognized, R.raw.unlock), played())
    }

    @Test
    fun mismatchStartsOverAndKeypadRules() {
        startHost()
        val reg = Robolectric.buildActivity(ActivityRegisterPin::class.java).setup().get()
        // After the too-short rejection, one more digit press restores the prompt at once without
        // waiting, and the field holds only that digit.
        reg.keys("123c5")
        assertEquals(app.getString(R.string.set_pin), reg.title())
        assertEquals("5", reg.pin())
        // The two backspaces clear "5" and then act on an empty field without harm. A confirmation
        // that differs from the first entry reports the mismatch.
        reg.keys("<<1234c4321c")
        assertEquals(app.getString(R.string.confirm_not_match), reg.title())
        // After a mismatch the flow starts over: this entry counts as a new first PIN, so the
        // screen asks for confirmation again and nothing is stored.
        reg.keys("1234c")
        assertEquals(app.getString(R.string.confirm_pin), reg.title())
        assertFalse(reg.isFinishing)
        assertNull(storedPin())
        // The field is empty after the check and keeps at most ten digits, so twelve presses give
        // "1234567890" and the backspace leaves "123456789".
        reg.keys("123456789012<")
        assertEquals("123456789", reg.pin())
    }

    @Test
    fun fingerprint() {
        startHost()
        // Writes a PIN straight to the database so the unlock screen has something to check
        // against.
        AppDatabase.getDatabase(app).getKeyDao().insert(KeyEntity("pin", "1234"))
        val fm = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        val noHw = Robolectric.buildActivity(ActivityUnlockPin::class.java).setup().get()
        assertEquals(View.GONE, noHw.findViewById<View>(R.id.fingerprint_icon).visibility)
        val vibration = app.getString(R.string.key_enable_vibration)
        // With vibration switched off in preferences, a wrong PIN leaves the vibrator shadow at
        // zero. The setting is turned back on before the next part.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(vibration, false).commit()
        noHw.keys("9c")
        assertEquals(0L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(vibration, true).commit()

        fm.setIsHardwareDetected(true)
        // One enrolled fingerprint on detected hardware makes the fingerprint icon show.
        fm.setDefaultFingerprints(1)
        val ctrl = Robolectric.buildActivity(ActivityUnlockPin::class.java).setup()
        val a = ctrl.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fingerprint_icon).visibility)
        // A failed scan only shows a toast and vibrates. The screen stays open until a scan
        // succeeds.
        fm.authenticationFails()
        assertEquals(app.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals(500L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        fm.authenticationSucceeds()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        ctrl.pause().stop().destroy()
        // After destroy the shadow must find no pending authentication, so a success call fails.
        assertTrue(runCatching { fm.authenticationSucceeds() }.isFailure)
    }
}
