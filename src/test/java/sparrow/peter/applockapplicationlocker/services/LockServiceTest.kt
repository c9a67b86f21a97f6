/*
 * Robolectric test of how LockService reacts to apps coming to the front. The front helper adds an
 * ACTIVITY_RESUMED usage event for a package, runs the main looper, and returns the activity the
 * service started. Unlisted packages are expected to be left alone. A listed package should get
 * the unlock screen chosen by Settings2's lock type: 0 pattern, 1 PIN, 2 face. This app and the
 * home launcher should never be locked, although both are listed. After a fresh verification the
 * just-unlocked app may come back, but it locks again once the user goes home.
 */
package sparrow.peter.applockapplicationlocker.services

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.data.LockedPackage
import app.lock.util.Settings2
import app.lock.util.getCurrentTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockFace
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPin
import sparrow.peter.applockapplicationlocker.ui.EntryActivity
import testing.startHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The device brings [pkg] to the front; returns what the service started. */
    private fun front(pkg: String): Intent? {
        val usage = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        shadowOf(usage).addEvent(EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(getCurrentTime())
            .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
        // A real pause so that consecutive events do not share a getCurrentTime timestamp.
        Thread.sleep(2)
        // Runs whatever the service schedules on the main looper within the next 600 ms of looper
        // time, which is expected to include reading the new event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Null when the service started nothing.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun lockedAppInFrontStartsUnlockScreenOfLockType() {
        startHost()
        val home = ComponentName("com.home", "com.home.Launcher")
        // Registers a launcher that answers MAIN with HOME and DEFAULT, making com.home the home
        // app as the package manager sees it.
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN)
            .apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) })
        val dao = AppDatabase.getDatabase(app).getPackageDao()
        // All three are listed as locked, so only the service's own rules can keep this app and
        // com.home from being locked.
        listOf("com.locked", "com.home", app.packageName).forEach { dao.insert(LockedPackage(it)) }
        Settings2.setLockType("0")
        val service = Robolectric.buildService(LockService::class.java).create().get()
        // Creating the service is expected to put it in the foreground with a notification that
        // opens EntryActivity.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(EntryActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)

        assertNull(front("com.other"))
        val lock = front("com.locked")!!
        assertEquals(ActivityUnlockPattern::class.java.name, lock.component!!.className)
        assertEquals("android.intent.action.UNLOCK_APP", lock.action)
        assertEquals("com.locked", lock.getStringExtra("android.intent.extra.PACKAGE"))
        // NEW_TASK must be set, since Android requires it to start an activity from a non-activity
        // context such as a service.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, lock.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // The lock screen (this app) is passed; back to the app just passed.
        assertNull(front(app.packageName))
        // Marks the unlock as done now, so the locked app returning right after its lock screen
        // stays open.
        Settings2.setLastTimeVerified(getCurrentTime())
        assertNull(front("com.locked"))
        // The home app is never interrupted, even though it is listed.
        assertNull(front("com.home"))
        Settings2.setLockType("1")
        // After going home, the same app is locked again, now on the PIN screen for lock type 1.
        assertEquals(ActivityUnlockPin::class.java.name, front("com.locked")!!.component!!.className)
        assertNull(front("com.other"))
        Settings2.setLockType("2")
        // Lock type 2 selects the face screen.
        assertEquals(ActivityUnlockFace::class.java.name, front("com.locked")!!.component!!.className)
    }
}
