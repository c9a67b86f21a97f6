/*
 * Checks that the set-PIN preference first asks for the pattern unlock and opens PIN registration
 * only after that unlock returns RESULT_OK. The first pass cancels, which must start nothing, and
 * the second pass succeeds.
 */
package app.settings

import android.app.Activity
import android.os.Looper
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.zenvetor.janus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterPin
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import testing.startHost

@RunWith(RobolectricTestRunner::class)
class PinSettingsTest {
    @Test
    fun setPinAsksForPatternThenRegisters() {
        startHost()
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val shadow = shadowOf(s)
        // Each pass reads the unlock request, then clears the queue so later checks see only what
        // the result causes, and then feeds back the result code.
        for (code in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            val f = s.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
            f.findPreference<Preference>(s.getString(R.string.key_set_pin))!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val unlock = shadow.nextStartedActivityForResult.intent
            assertEquals(ActivityUnlockPattern::class.java.name, unlock.component!!.className)
            shadow.clearNextStartedActivities()
            shadow.receiveResult(unlock, code, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(ActivityRegisterPin::class.java.name, shadow.nextStartedActivity.component!!.className)
        // Only one registration start is queued, which shows the cancelled pass started nothing.
        assertNull(shadow.nextStartedActivity)
    }
}
