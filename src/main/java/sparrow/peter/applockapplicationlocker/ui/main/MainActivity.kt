/*
 * Hosts the app's main screen: on creation it starts LockService, builds the toolbar and
 * navigation drawer, and then either loads a banner and a drawer-header native ad or hides both,
 * depending on Settings2.getRemoveAds(). Toolbar menu and drawer selections go through shared
 * helpers. The settings entry goes through openSettingsOrShowAd, so a loaded interstitial is shown
 * first and SettingsActivity opens from that ad's callbacks. Each onResume re-checks usage access
 * and, from Android Q, overlay permission, showing or dismissing a tagged MessageDialog.
 * onPositiveClicked then picks the system settings screen to open by which tag is present.
 * interstitialAd and adLoading are shared by onResume, the load callbacks and the show callbacks.
 */
package sparrow.peter.applockapplicationlocker.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.zenvetor.janus.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.navigation.NavigationView
import common.PackageManagers
import common.UsageAccess
import common.fm
import common.startActivitySafely
import config.ViewIds
import dialogs.MessageDialog
import event.EventPoster
import event.IntEvent
import app.locker.LockerFragment
import logging.Logger
import permissions.PermissionChecks
import sparrow.peter.applockapplicationlocker.services.LockService
import sparrow.peter.applockapplicationlocker.settings.SettingsActivity
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import app.lock.util.AppUtils
import app.lock.util.Settings2

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, MessageDialog.Listener {

    private var removeAdsListener: View.OnClickListener? = null

    private var dialog: DialogInterface? = null

    /**
     * Holds a loaded interstitial until it is shown. It is set back to null after dismissal or a
     * show failure, so the next onResume or the dismissal callback loads a new one.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set before a load starts and cleared by either load callback, so onResume does not start a
     * second load while one is pending.
     */
    private var adLoading = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on every onCreate. Android delivers a new start command to an already running
        // service rather than creating a second instance.
        startService(Intent(this, LockService::class.java))

        // Must run before setupAds, because it calls setContentView and setupAds looks up views
        // inside that layout.
        setupToolbarAndDrawer()
        setupAds()

        AppUtils.resetActivityState(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's settings item uses the same ad-gated path as the drawer's settings
            // item.
            R.id.action_settings -> openSettingsOrShowAd()
            R.id.action_rate -> {
                AppUtils.resetActivityState(this)
            }
            R.id.action_share -> PackageManagers.shareApp(this)
            else -> return false
        }
        // Returning true marks the item as handled. Unknown ids return false above so the
        // framework can handle them.
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // showFragment reuses an existing instance tagged with the fragment's class name
            // instead of the fresh LockerFragment passed here.
            R.id.nv_locker -> showFragment(LockerFragment(), getString(R.string.nv_locker))
            R.id.nv_settings -> {
                // Returns before closeDrawer, so the drawer stays open while settings or the
                // interstitial appear on top.
                openSettingsOrShowAd()
                return true
            }
            R.id.nv_remove_ads -> {
                removeAdsListener?.onClick(null)
                return true
            }
            R.id.nv_rate -> {
                AppUtils.resetActivityState(this)
            }
            R.id.nv_get_apps -> PackageManagers.openMoreApps(this)
            R.id.nv_share -> PackageManagers.shareApp(this)
            R.id.nv_feedback -> {
                val email = getString(R.string.email)
                val sum = getString(R.string.sum_send_feedback)
                PackageManagers.sendFeedback(this, email, sum)
            }
        }

        closeDrawer()
        return true
    }

    override fun onBackPressed() {
        // An open drawer consumes the press. With exactly one back-stack entry, the first fragment
        // that showFragment put on the stack, the activity finishes instead of popping to an empty
        // container.
        if (closeDrawer()) {

        } else if (supportFragmentManager.backStackEntryCount == 1) {
            finish()

        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        EventPoster.post(IntEvent(2))

        dialog?.cancel()
        dialog = null

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Once access is granted, the tagged dialog is dismissed, so returning from system
        // settings clears it. Until then the dialog is shown again on every resume.
        if (UsageAccess.isRequired()) {
            if (PermissionChecks.hasUsageAccess(this)) {
                val dialog = fm.findFragmentByTag("dialog_usage_access") as MessageDialog?
                dialog?.dismiss()

            } else {
                MessageDialog.show(fm, "dialog_usage_access",
                        getString(R.string.dialog_message_allow_usage_access))
            }
        }

        // The overlay permission is only checked on Android Q and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Settings.canDrawOverlays(this)) {
                val dialog = fm.findFragmentByTag("dialog_overlay_permission") as MessageDialog?
                dialog?.dismiss()

            } else {
                MessageDialog.show(fm, "dialog_overlay_permission",
                        getString(R.string.message_allow_permission))
            }
        }

        // Starts a load only when none is pending and no ad is held. adLoading is set before the
        // asynchronous load so a quick second resume cannot start another.
        if (!adLoading && interstitialAd == null) {
            adLoading = true

            loadInterstitialAd()
        }
    }

    override fun onPositiveClicked(dialog: View) {
        // The tag checks run in order, so when several dialogs are present the usage-access one
        // wins. If the usage-access settings screen cannot be opened (startActivitySafely returns
        // false), a second dialog offers the general security settings instead.
        if (fm.findFragmentByTag("dialog_usage_access") != null) {
            if (!startActivitySafely(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))) {
                MessageDialog.show(fm, "dialog_security_settings",
                        resources.getString(R.string.dialog_message_show_security_settings))
            }

        } else if (fm.findFragmentByTag("dialog_security_settings") != null) {
            startActivitySafely(Intent(Settings.ACTION_SECURITY_SETTINGS))

        } else if (fm.findFragmentByTag("dialog_overlay_permission") != null) {
            // The package: URI points the overlay settings screen at this app.
            startActivitySafely(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
    }

    override fun onNeutralClicked(dialog: View) {

    }

    override fun onNegativeClicked(dialog: View) {

    }


    private fun setupToolbarAndDrawer() {
        // Inflates the layout that every later findViewById call in this class depends on.
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(ViewIds.drawerLayout)
        // The toggle ties the toolbar's navigation icon to the drawer. syncState then sets the
        // icon to match the drawer's current open or closed state.
        val toggle =
            ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(ViewIds.navView)
        navigationView.setNavigationItemSelectedListener(this)

        val navigationMenu = navigationView.menu
        // Selecting the first menu item in code shows the initial fragment through the same path
        // as a user tap. The drawer is closed at this point, so the closeDrawer call at the end
        // simply returns false.
        onNavigationItemSelected(navigationMenu.getItem(0))

        val flavor = "face"
        val isRemoveAdsMenuItemVisible = flavor == "pattern"

        val removeAdsItem = navigationMenu.findItem(R.id.nv_remove_ads)
        removeAdsItem.isVisible = isRemoveAdsMenuItemVisible
    }

    private fun setupAds() {
        // With ads removed, the banner container is set to GONE so it takes no space, and the
        // remove-ads drawer item is hidden. Otherwise a banner goes into that container and a
        // native ad into the drawer header.
        if (Settings2.getRemoveAds()) {
            findViewById<FrameLayout>(ViewIds.adViewContainer).visibility = View.GONE

            val navigationView = findViewById<NavigationView>(ViewIds.navView)
            val navigationMenu = navigationView.menu
            val removeAdsItem = navigationMenu.findItem(R.id.nv_remove_ads)
            removeAdsItem.isVisible = false

        } else {
            val adLayout = findViewById<FrameLayout>(ViewIds.adViewContainer)
            AdLoader.loadBanner(adLayout)

            val navigationView = findViewById<NavigationView>(ViewIds.navView)
            // Assumes the navigation view has at least one header view containing the ads
            // container.
            val headerLayout = navigationView.getHeaderView(0)
            val adContainerLayout = headerLayout.findViewById<FrameLayout>(ViewIds.adsContainer)
            AdLoader.loadNativeAd(adContainerLayout, resources.getString(R.string.ad_unit_id_navigation_drawer_top))
        }
    }


    /**
     * Returns whether the drawer was open. This lets onBackPressed consume the press and lets
     * onNavigationItemSelected close the drawer after a selection.
     */
    private fun closeDrawer(): Boolean {
        val drawerLayout = findViewById<DrawerLayout>(ViewIds.drawerLayout)

        return if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            true

        } else {
            false
        }
    }

    /**
     * Fragments are tagged with their class name, so a repeated request for the same class uses
     * the instance already in the manager. A transaction runs only when that fragment is neither
     * added nor visible. For example, picking Locker while LockerFragment is on screen finds it by
     * tag, sees isAdded true and does nothing. Every replace goes on the back stack, which
     * onBackPressed relies on.
     */
    private fun showFragment(newFragment: Fragment, title: String? = null) {
        var fragment = newFragment

        if (title != null) {
            this.title = title
        }

        val name = fragment.javaClass.name
        val existingFragment = fm.findFragmentByTag(name)

        if (existingFragment != null) {
            fragment = existingFragment
        }

        Logger.info("f=$fragment")

        if (!fragment.isAdded && !fragment.isVisible) {
            val containerViewId = R.id.frame_container
            val tag = fragment.javaClass.name
            fm.beginTransaction().addToBackStack(null).replace(containerViewId, fragment, tag).commit()
        }
    }


    private fun openSettingsOrShowAd() {
        val isAdRemoved = Settings2.getRemoveAds()

        // Settings open directly whenever ads are removed or no interstitial is ready yet, so a
        // slow ad load never holds the screen back. When an ad is shown, settings open once it is
        // dismissed or fails to show.
        if (!isAdRemoved && interstitialAd != null) {
            showInterstitialAd()

        } else {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The result arrives asynchronously. Either callback clears adLoading, and a failure leaves
     * interstitialAd null so the next onResume retries.
     */
    private fun loadInterstitialAd() {
        val adUnitId = getString(R.string.ad_unit_id_interstitial)
        val adRequest = AdLoader.adRequest
        InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Logger.debug(adError.message)

                interstitialAd = null
                adLoading = false
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                Logger.debug("Ad was loaded.")

                interstitialAd = ad
                adLoading = false
            }
        })
    }

    /**
     * The full-screen callback is attached before show, so dismissal and show failure both clear
     * interstitialAd and then open SettingsActivity. Only dismissal also starts loading the next
     * ad.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd?.run {
                setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Logger.debug("Ad was dismissed.")

                        // Cleared so that openSettingsOrShowAd opens settings directly until the
                        // new load succeeds.
                        interstitialAd = null
                        loadInterstitialAd()
                        startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Logger.debug("Ad failed to show.")

                        interstitialAd = null
                        startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                    }

                    override fun onAdShowedFullScreenContent() {
                        Logger.debug("Ad showed fullscreen content.")

                    }
                })
            }

            interstitialAd?.show(this)
        }
    }


    companion object
}
