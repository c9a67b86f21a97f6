/*
 * Checks the app list screen against packages registered with Robolectric's package manager.
 * install() adds an app, optionally with a launcher activity; openList() starts the main screen
 * and waits until its list fills; row() lays the list out so that view holders exist. One test
 * replaces the computation scheduler with a TestScheduler to step the click throttle by hand, and
 * the other counts ad slots.
 */
package app.locker

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.nativead.AdTemplateLayout
import com.zenvetor.janus.R
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sparrow.peter.applockapplicationlocker.database.AppDatabase
import sparrow.peter.applockapplicationlocker.ui.main.MainActivity
import testing.startHost
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LockerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Undoes the scheduler override, so later tests get the real computation scheduler.
     */
    @After fun resetRx() = RxJavaPlugins.reset()

    private fun install(pkg: String, label: String, flags: Int = 0, launchable: Boolean = true) {
        val ai = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = ai })
        // Without a MAIN/LAUNCHER activity the package never appears in the list, as "Service"
        // shows.
        if (!launchable) return
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).also { it.addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun idleUntil(cond: () -> Boolean) {
        // Up to 300 rounds of main-looper work and 10 ms sleeps, about 3 s, for background
        // loading.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun openList(): RecyclerView {
        val rv = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.locker_list)
        idleUntil { rv.adapter!!.itemCount > 0 }
        return rv
    }

    private fun row(rv: RecyclerView, i: Int): android.view.View {
        // A tall layout binds every row, so findViewHolderForAdapterPosition finds the rows asked
        // for.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The drawable's resource id tells the open and closed lock icons apart.
     */
    private fun lockIcon(rv: RecyclerView, i: Int) = shadowOf(row(rv, i).findViewById<ImageView>(R.id.ll_item_lock).drawable).createdFromResId

    @Test
    fun tapsLockAndUnlockAppsThatStayLockedAfterRestart() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        startHost()
        install("z.app", "Zeta", ApplicationInfo.FLAG_SYSTEM)
        install("b.app", "beta")
        install("a.app", "Alpha")
        install("n.app", "Service", launchable = false)
        var rv = openList()
        // Row 0 is an ad slot, so the apps sit at rows 1..3.
        val rows = (1..3).map { i -> listOf(R.id.ll_item_title, R.id.ll_item_description).map { row(rv, i).findViewById<TextView>(it).text.toString() } }
        val sys = app.getString(R.string.description_system)
        val third = app.getString(R.string.description_third_party)
        // Sorted without regard to case, since a case-sensitive order would put "beta" after
        // "Zeta"; the system flag picks the description.
        assertEquals(listOf(listOf("Alpha", third), listOf("beta", third), listOf("Zeta", sys)), rows)
        assertEquals(4, rv.adapter!!.itemCount)
        assertEquals(R.drawable.fr_locker_lock_open, lockIcon(rv, 2))
        // Icons load asynchronously.
        idleUntil { row(rv, 3).findViewById<ImageView>(R.id.ll_item_icon).drawable != null }
        val dao = AppDatabase.getDatabase(app).getPackageDao()
        fun tap(i: Int, toast: Int) {
            ShadowToast.reset()
            row(rv, i).performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(toast) }
        }
        tap(2, R.string.toast_lock)
        assertEquals(listOf("b.app"), dao.getPackageList().map { it.pkgName })
        assertEquals(R.drawable.fr_locker_lock, lockIcon(rv, 2))
        // A second click within 400 ms of test-scheduler time is dropped: the real-time wait and
        // the idle leave the database unchanged. Advancing the clock by 400 ms lets the next tap
        // through.
        row(rv, 2).performClick() // within 400 ms: dropped
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("b.app"), dao.getPackageList().map { it.pkgName })
        clock.advanceTimeBy(400, TimeUnit.MILLISECONDS)
        tap(2, R.string.toast_unlock)
        assertEquals(R.drawable.fr_locker_lock_open, lockIcon(rv, 2))
        tap(3, R.string.toast_lock)
        assertEquals(listOf("z.app"), dao.getPackageList().map { it.pkgName })

        // A fresh host and list read the lock state back from the database.
        startHost()
        rv = openList()
        assertEquals(listOf(R.drawable.fr_locker_lock_open, R.drawable.fr_locker_lock_open, R.drawable.fr_locker_lock), (1..3).map { lockIcon(rv, it) })
    }

    @Test
    fun adSlotsEveryEighthRowEachTriedAfterTheLastFailsAndNoneWhenAdsRemoved() {
        startHost()
        // 17 apps give 20 rows: ads at 0, 8 and 16, followed by 7, 7 and 3 apps.
        for (i in 10..26) install("p$i.app", "App $i")
        var rv = openList()
        val types = (0 until rv.adapter!!.itemCount).map { rv.adapter!!.getItemViewType(it) }
        assertEquals(listOf(0, 8, 16), types.indices.filter { types[it] == 1 })
        assertEquals(20, types.size)
        listOf(0, 8, 16).forEach {
            // Every slot shows its ad layout in the FAILED state.
            assertEquals(AdTemplateLayout.AdState.FAILED, ((row(rv, it) as CardView).getChildAt(0) as AdTemplateLayout).state)
        }
        // commit() writes synchronously, so the next list sees the flag and drops all ad rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remove_ads", true).commit()
        rv = openList()
        assertEquals(List(17) { 0 }, (0 until rv.adapter!!.itemCount).map { rv.adapter!!.getItemViewType(it) })
    }
}
