/*
 * Exercises the settings screens through their preferences. It covers switch toggles written to
 * Settings2, the lock-type sub-screen with its "Current" summaries, registration required before
 * choosing a lock type that has no stored secret, and the pattern unlock required before changing
 * any secret. The helpers look up the fragment in the content container on every call, because
 * opening the lock-type screen replaces it and back presses restore it. Activity results are fed
 * in by hand through the activity shadow.
 */
package app.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.lock.util.Settings2
import app.pinstore.PinHandler
import com.zenvetor.janus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterFace
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPin
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import testing.startHost
import utils.FaceStorage

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var act: SettingsActivity

    private fun open() {
        startHost()
        act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun frag() = act.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
    private fun pref(key: Int) = frag().findPreference<Preference>(act.getString(key))!!
    private fun click(key: Int) { pref(key).performClick(); idle() }
    /**
     * Summaries of the pattern, passcode and face choices, in that order. The active lock type
     * reads "Current" and the others are blank.
     */
    private fun summaries() = listOf(R.string.key_choose_pattern, R.string.key_choose_passcode, R.string.key_choose_face_id)
        .map { pref(it).summary.toString().trim() }

    @Test
    fun switchesLockTypeAndBack() {
        open()
        val switches = mapOf<Int, () -> Boolean>(
            R.string.key_enable_sound to Settings2::getEnableSound,
            R.string.key_enable_vibration to Settings2::getEnableVibration,
            R.string.key_hide_pattern to Settings2::getHidePattern,
            R.string.key_lock_this_app to Settings2::getLockThisApp
        )
        for ((key, read) in switches) {
            val before = read()
            // Each switch starts in the stored state, flips it on one click and restores it on the
            // second, so the loop leaves settings as it found them.
            assertEquals((pref(key) as SwitchPreferenceCompat).isChecked, before)
            click(key)
            assertEquals(!before, read())
            click(key)
            assertEquals(before, read())
        }
        click(R.string.key_lock_type)
        assertTrue(frag() is FragmentChooseLockType)
        assertEquals(listOf("Current", "", ""), summaries())
        // Changing the stored type from outside the screen still updates the summaries once the
        // looper runs, so "1" marks the passcode entry.
        Settings2.setLockType("1")
        idle()
        assertEquals(listOf("", "Current", ""), summaries())
        // Choosing the pattern switches straight back to "0" with no registration step.
        click(R.string.key_choose_pattern)
        assertEquals("0", Settings2.getLockType())
        assertEquals(listOf("Current", "", ""), summaries())
        // The first back press pops to the main settings fragment, and the second finishes the
        // activity.
        act.onBackPressed(); idle()
        assertTrue(frag() is SettingsFragment)
        act.onBackPressed(); idle()
        assertTrue(act.isFinishing)
    }

    /** Chooses [key]; without a stored secret it must first register through [register]. */
    private fun choose(key: Int, register: Class<*>, type: String, at: Int) {
        val shadow = shadowOf(act)
        // A cancelled registration must leave the type at "0", so the next pass is asked to
        // register again. Only the RESULT_OK pass sets the new type.
        for (code in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            click(key)
            val started = shadow.nextStartedActivityForResult.intent
            assertEquals(register.name, started.component!!.className)
            assertEquals("0", Settings2.getLockType())
            shadow.receiveResult(started, code, null); idle()
        }
        assertEquals(type, Settings2.getLockType())
        assertEquals("Current", summaries()[at])
        // Resets to pattern so the next call starts from "0".
        click(R.string.key_choose_pattern)
    }

    @Test
    fun lockTypesWithAndWithoutRegistration() {
        open()
        click(R.string.key_lock_type)
        choose(R.string.key_choose_passcode, ActivityRegisterPin::class.java, "1", 1)
        choose(R.string.key_choose_face_id, ActivityRegisterFace::class.java, "2", 2)
        // Once a PIN and a face image are saved, both choices take effect at once without
        // launching registration. Clearing the earlier starts lets the final null check cover just
        // these two clicks.
        PinHandler.savePassword(act, "1234")
        FaceStorage.saveFace(act, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        shadowOf(act).clearNextStartedActivities()
        click(R.string.key_choose_passcode)
        assertEquals(listOf("", "Current", ""), summaries())
        click(R.string.key_choose_face_id)
        assertEquals(listOf("", "", "Current"), summaries())
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test
    fun flowsFeedbackAndAbout() {
        open()
        // Changing the pattern, the PIN or the face first opens the pattern unlock screen in every
        // case.
        for (key in listOf(R.string.key_set_pattern, R.string.key_set_pin, R.string.key_register_face)) {
            click(key)
            assertEquals(ActivityUnlockPattern::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        }
        click(R.string.key_feedback)
        val mail = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Feedback is a SENDTO mail intent to the configured address, with the feedback summary as
        // its subject.
        assertEquals("mailto:" + act.getString(R.string.email), mail.dataString)
        assertEquals(act.getString(R.string.sum_send_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        click(R.string.key_about)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        fun text(id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()
        assertEquals(act.getString(R.string.app_name), text(R.id.alertTitle))
        assertEquals("Version 1.0", text(android.R.id.message))
    }
}
