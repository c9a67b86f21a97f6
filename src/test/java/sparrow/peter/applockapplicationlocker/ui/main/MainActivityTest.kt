/*
 * Robolectric tests of MainActivity's start-up prompts, drawer, ads and back handling. The helpers
 * set the usage-access app-op and find the AlertDialog inside a tagged DialogFragment. They also
 * press its positive button and return what started, settle the drawer, and make the package
 * manager resolve chosen intents. The first test walks the usage-access and overlay prompts, each
 * drawer item, the interstitial path before settings, and two backs. The second turns on activity
 * checking to force the fallback intents, then checks that both native ads are destroyed only with
 * the activity.
 */
package sparrow.peter.applockapplicationlocker.ui.main

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.locker.LockerFragment
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.navigation.NavigationView
import com.zenvetor.janus.R
import event.EventPoster
import event.IntEvent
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
import org.robolectric.shadows.ShadowSettings
import sparrow.peter.applockapplicationlocker.services.LockService
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import testing.startHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's paused looper runs posted work only when idled, so most steps below idle main
     * before checking.
     */
    private val main = shadowOf(Looper.getMainLooper())

    /**
     * Sets the GET_USAGE_STATS app-op for this uid and package, the one that Usage Access settings
     * grants.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /**
     * Null when no fragment has the tag or its dialog is not created yet; the cast requires an
     * androidx AlertDialog.
     */
    private fun MainActivity.prompt(tag: String) = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog?

    private fun MainActivity.press(tag: String): Intent? {
        prompt(tag)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the click's effects, such as the next prompt appearing, run before reading what was
        // started.
        main.idle()
        return shadowOf(this).nextStartedActivity
    }

    private fun DrawerLayout.settle(): Boolean {
        // Forty 16 ms frames give the drawer about 640 ms to finish; computeScroll is called by
        // hand because nothing draws here to advance the slide.
        repeat(40) { main.idleFor(Duration.ofMillis(16)); computeScroll() }
        return isDrawerOpen(GravityCompat.START)
    }

    /**
     * Makes the package manager resolve exactly this intent to activity h.app.H, so with activity
     * checking on only such intents can start.
     */
    private fun handles(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().also { it.activityInfo = ActivityInfo().also { a -> a.packageName = "h.app"; a.name = "h.app.H" } })

    @Test
    fun promptsDrawerItemsAndBack() {
        startHost()
        // Usage access is off, so the usage-access prompt is expected first.
        usageAccess(AppOpsManager.MODE_IGNORED)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        main.idle()
        assertEquals(LockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.frame_container) is LockerFragment)
        val nav = a.findViewById<NavigationView>(R.id.nav_view)
        assertFalse(nav.menu.findItem(R.id.nv_remove_ads).isVisible)
        val message = a.prompt("dialog_usage_access")!!.findViewById<TextView>(android.R.id.message)!!.text
        assertEquals(a.getString(R.string.dialog_message_allow_usage_access), message)
        // Its positive button opens Usage Access settings, after which the overlay prompt is
        // expected.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, a.press("dialog_usage_access")!!.action)
        assertTrue(a.prompt("dialog_overlay_permission")!!.isShowing)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        // Pause and resume re-check both permissions; with both now granted, neither prompt may
        // remain.
        c.pause().resume()
        main.idle()
        assertNull(a.prompt("dialog_usage_access") ?: a.prompt("dialog_overlay_permission"))

        val drawer = a.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opens the drawer without animation and fires an item; every item but settings must close
        // the drawer, while settings leaves it open.
        fun choose(id: Int): Intent? {
            drawer.openDrawer(GravityCompat.START, false)
            nav.menu.performIdentifierAction(id, 0)
            assertEquals(id != R.id.nv_settings, !drawer.settle())
            return shadowOf(a).nextStartedActivity
        }
        // Share goes through a chooser, so the SEND intent is the EXTRA_INTENT of what was
        // started; its text is the app's store page.
        val share = choose(R.id.nv_share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", share.getStringExtra(Intent.EXTRA_TEXT))
        // Without activity checking every intent counts as resolvable, so the market: link is
        // used; the second test covers the https fallback.
        assertEquals("market", choose(R.id.nv_get_apps)!!.data!!.scheme)
        val mail = choose(R.id.nv_feedback)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:" + a.getString(R.string.email), mail.action to mail.dataString)
        assertEquals(a.getString(R.string.sum_send_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The flag is added first so that the check after rate shows MainActivity cleared NEW_TASK
        // from its own intent; rate itself starts nothing here.
        a.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        assertNull(choose(R.id.nv_rate))
        assertEquals(0, a.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(SettingsActivity::class.java.name, choose(R.id.nv_settings)!!.component!!.className)
        // With an interstitial loaded, settings open once it is dismissed or fails to show.
        for (end in listOf<(FullScreenContentCallback) -> Unit>({ it.onAdDismissedFullScreenContent() },
                { it.onAdFailedToShowFullScreenContent(AdError(0, "", "")) })) {
            var shown: FullScreenContentCallback? = null
            // Reflection plants an InterstitialAd in the private field, which InterstitialAd.load
            // never fills because it always fails; the fake keeps the callback and shows nothing.
            MainActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.set(a, object : InterstitialAd() {
                override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) { shown = callback }
                override fun show(activity: Activity) {}
            })
            // With an ad present, settings is deferred: nothing starts until the ad's callback
            // ends.
            assertNull(choose(R.id.nv_settings))
            // Ends the ad by dismissal on the first pass and by a show failure on the second;
            // either must open SettingsActivity.
            end(shown!!)
            assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }

        // The last settings choice left the drawer open, so the first back only closes it and the
        // second finishes the activity.
        a.onBackPressed()
        assertFalse(drawer.settle() || a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun fallbacksOverlayPromptAndAdsDestroyedWithActivity() {
        startHost()
        usageAccess(AppOpsManager.MODE_IGNORED)
        // With activity checking on, starting an intent that no activity resolves fails, so each
        // prompt and link must fall back to a registered intent.
        shadowOf(app).checkActivities(true)
        handles(Intent(Settings.ACTION_SECURITY_SETTINGS))
        // A web search for the developer's apps, with the name encoded as a query value,
        // registered so that get apps can fall back to it.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:" + Uri.encode(app.getString(R.string.developer_name))))
        handles(web)
        handles(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${app.packageName}")))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        main.idle()
        // No handler exists for Usage Access settings, so pressing its prompt starts nothing and
        // leads to the security-settings prompt instead.
        assertNull(a.press("dialog_usage_access"))
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, a.press("dialog_security_settings")!!.action)
        // The overlay prompt is expected to open the overlay permission screen for this package.
        val overlay = a.press("dialog_overlay_permission")!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:${app.packageName}", overlay.action to overlay.dataString)
        a.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nv_get_apps, 0)
        // market: has no handler, so get apps opens the https search instead.
        assertEquals("https", shadowOf(a).nextStartedActivity.data!!.scheme)

        var destroyed = 0
        val header = a.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<FrameLayout>(R.id.adsContainer)
        // The first locker list item is expected to be an ad card, and the nav header's ads
        // container to hold the other ad.
        val list = a.findViewById<RecyclerView>(R.id.locker_list).findViewHolderForAdapterPosition(0)!!.itemView as CardView
        for (ad in listOf(header.getChildAt(0), list.getChildAt(0))) {
            // Each ad host's TemplateView gets a NativeAd that only counts destroy calls.
            ad.findViewById<TemplateView>(R.id.template_view).setNativeAd(object : NativeAd() {
                override fun destroy() { destroyed++ }
            })
        }
        // IntEvent(1) must leave both ads alone; only destroying the activity destroys them, once
        // each, giving 2.
        EventPoster.post(IntEvent(1))
        assertEquals(0, destroyed)
        c.destroy()
        assertEquals(2, destroyed)
    }
}
