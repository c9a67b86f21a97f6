/*
 * Watches which app is in front and shows a lock screen over locked apps. A Runnable on the main
 * looper polls UsageStatsManager every POLL_INTERVAL milliseconds for the newest ACTIVITY_RESUMED
 * event. It hands that event's package to onForegroundPackage, which checks the database's locked
 * list and starts the unlock activity chosen by Settings2.getLockType(). frontPackage,
 * lockedPackage and lockStartTime carry state from one poll to the next.
 */
package sparrow.peter.applockapplicationlocker.services

import android.app.Activity
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.lock.util.NotificationHelper
import app.lock.util.Settings2
import app.lock.util.getCurrentTime
import app.lock.util.getHomePackageName
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockFace
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPattern
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockPin

/**
 * Runs in the foreground and polls the usage events; when a locked app comes to the front it
 * starts the unlock screen of the chosen lock type.
 */
class LockService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Start of the window for the next usage-event query.
     */
    private var lastQueryTime = 0L
    private var frontPackage: String? = null
    // The app whose lock screen was started last, and when; passing it lets that app through.
    private var lockedPackage: String? = null
    private var lockStartTime = 0L

    private val poll = object : Runnable {
        override fun run() {
            val now = getCurrentTime()
            val usageStats = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // Only events since the previous poll are read, and the last ACTIVITY_RESUMED one read
            // wins.
            val events = usageStats.queryEvents(lastQueryTime, now)
            val event = UsageEvents.Event()
            var resumed: String? = null
            while (events.getNextEvent(event)) {
                if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    resumed = event.packageName
                }
            }
            lastQueryTime = now
            // A poll that finds no resume event changes nothing.
            resumed?.let { onForegroundPackage(it) }
            // The poll reschedules itself, and the loop ends only when onDestroy removes the
            // pending run.
            handler.postDelayed(this, POLL_INTERVAL)
        }
    }

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.showForegroundNotification(this)
        // A short look back finds the app already in front.
        lastQueryTime = getCurrentTime() - LOOK_BACK
        // The first poll runs on a later turn of the main looper, not inside onCreate.
        handler.post(poll)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * restarts the polling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Called with the app seen in front; acts only when it differs from the one before. */
    fun onForegroundPackage(pkg: String) {
        // Repeated polls report the same front app, so only a change is processed and a lock
        // screen starts once per arrival.
        if (pkg == frontPackage) return
        frontPackage = pkg
        // The lock screens belong to this app, so coming back from one keeps lockedPackage.
        if (pkg == packageName) return
        // Any other app in front forgets the pass. For example, going home from unlocked app X
        // clears lockedPackage, so reopening X locks it again.
        if (pkg != lockedPackage) lockedPackage = null
        if (pkg == getHomePackageName()) return
        // If X's lock screen started at lockStartTime 1000, a verification time of 1005 lets X
        // through when it returns to the front, while 990 does not.
        if (pkg == lockedPackage && Settings2.getLastTimeVerified() >= lockStartTime) return
        val locked = AppDatabase.getDatabase(application).getPackageDao().getPackageList()
        // Apps not in the locked list pass. The list is read from the database on every change of
        // the front app.
        if (locked.none { it.pkgName == pkg }) return
        lockedPackage = pkg
        // Recorded before the lock screen starts, so only a verification made after this moment
        // lets pkg through.
        lockStartTime = getCurrentTime()
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service, and the extra
        // carries the locked package name.
        startActivity(
            Intent(this, unlockScreen(Settings2.getLockType()))
                .setAction("android.intent.action.UNLOCK_APP")
                .putExtra("android.intent.extra.PACKAGE", pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * In unlockScreen, any lock type other than "1" or "2", including an unknown one, falls back
     * to the pattern screen.
     */
    companion object {
        /**
         * Polls every half second, and on start looks back ten seconds.
         */
        private const val POLL_INTERVAL = 500L
        private const val LOOK_BACK = 10_000L

        /** The unlock screen of a lock type: "0" pattern, "1" PIN, "2" face. */
        fun unlockScreen(lockType: String): Class<out Activity> = when (lockType) {
            "1" -> ActivityUnlockPin::class.java
            "2" -> ActivityUnlockFace::class.java
            else -> ActivityUnlockPattern::class.java
        }
    }
}
