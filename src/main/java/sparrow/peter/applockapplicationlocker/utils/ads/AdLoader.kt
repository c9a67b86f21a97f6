/*
 * Sets up the Google Mobile Ads SDK and loads ads into container views that screens pass in.
 * initialize starts the SDK with the Application and registers the test device ids from AppConfig.
 * loadBanner builds an adaptive banner sized to its container and adds it only after an ad
 * arrives. loadNativeAd puts an AdTemplateLayout into a container and starts that template's load
 * just before the next draw. One AdRequest is built once and reused by both loaders and by
 * MainActivity's interstitial.
 */
package sparrow.peter.applockapplicationlocker.utils.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import appcontext.AppContextHolder
import com.zenvetor.janus.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import config.AppConfig
import app.nativead.AdTemplateLayout
import services.SystemServices
import java.lang.ref.WeakReference

object AdLoader : LifecycleObserver, Application.ActivityLifecycleCallbacks {

    val adRequest: AdRequest = AdRequest.Builder().build()
    private var currentActivity: WeakReference<Activity>? = null

    fun initialize(application: Application) {
        MobileAds.initialize(application)

        val conf = RequestConfiguration.Builder()
            .setTestDeviceIds(AppConfig.testDeviceIds.toList())
            .build()
        MobileAds.setRequestConfiguration(conf)
    }

    fun loadBanner(adLayout: FrameLayout) {
        // The AdView is not added to adLayout here. onAdLoaded attaches it later, so a failed load
        // leaves the container unchanged. Both references are weak, so the listener holds neither
        // view strongly.
        val adView = AdView(adLayout.context)

        adView.setAdUnitId(adView.context.getString(R.string.ad_unit_id_banner))
        adView.setAdSize(getAdSize(adLayout))

       val adViewRef = WeakReference(adView)
       val adLayoutRef = WeakReference(adLayout)

        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                val v = adViewRef.get()
                if (v!=null) {
                    val parent = v.parent as? ViewGroup
                    // Detaching from any current parent first avoids the exception addView throws
                    // for a child that already has a parent, for example if onAdLoaded fires
                    // again.
                    parent?.removeView(v)
                    adLayoutRef.get()?.addView(v)
                }

            }
        })

        adView.loadAd(adRequest)
    }

    fun loadNativeAd(adLayout: FrameLayout, adUnitId: String, showMedia: Boolean = true) {
        // The template is created from the application context, not from the container's context.
        val adTemplate = AdTemplateLayout(AppContextHolder.getContext())
        // The load waits until the container is about to draw, by which time the template has been
        // added below.
        adLayout.doOnPreDraw {
            adTemplate.loadAd(adUnitId, adRequest, showMedia)
        }
        // If the container is attached now, its children are cleared when it later detaches, and
        // the listener removes itself so this runs only once. If it is not attached, old children
        // are cleared right away.
        if (ViewCompat.isAttachedToWindow(adLayout)) {
            adLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                }

                override fun onViewDetachedFromWindow(v: View) {
                    adLayout.removeOnAttachStateChangeListener(this)
                    (v as FrameLayout).removeAllViews()
                }
            })

        } else {
            adLayout.removeAllViews()
        }
        adLayout.addView(adTemplate)
    }

    /**
     * Takes the container's pixel width, or the screen width when the container has not been laid
     * out yet (width 0), and converts it to dp. For example, 1080 px at density 2.625 gives 411 dp
     * after truncation, and the SDK picks a banner height for that width in the current
     * orientation.
     */
    private fun getAdSize(adLayout: FrameLayout): AdSize {
        val displayMetrics = DisplayMetrics()
        val windowManager = SystemServices.get(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val density = displayMetrics.density

        var width = adLayout.width
        if (width == 0) {
            width = displayMetrics.widthPixels
        }
        val adWidth = (width / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(adLayout.context, adWidth)
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        currentActivity?.get() ?: return
        // The app-open ad manager is never set up, so reaching it always fails.
        throw UninitializedPropertyAccessException("lateinit property appOpenAdManager has not been initialized")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        throw UninitializedPropertyAccessException("lateinit property appOpenAdManager has not been initialized")
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
