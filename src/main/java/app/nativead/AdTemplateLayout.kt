/*
 * Hosts a native ad template and loads Google Mobile Ads native ads into it. loadAd paints the
 * headline and ad view backgrounds, builds muted-or-not video options, and starts an AdLoader. The
 * AdLoader's callback styles the TemplateView with the shared background drawable and then hands
 * it the ad. While the layout is attached it is registered with `default`, so an IntEvent with
 * code 2 can destroy the displayed ad. A self-removing attach-state listener pairs each
 * registration with an unregister on detach.
 */
package app.nativead

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import app.ids.AdIds
import com.zenvetor.janus.R
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import event.IntEvent
import event.default
import event.register
import org.greenrobot.eventbus.ThreadMode
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class AdTemplateLayout(
    ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(ctx, attrs, defStyleAttr) {

    enum class AdState {
        LOADING,
        FAILED,
        LOADED
    }

    /**
     * The colour and its drawable are created once per instance, and every style that adStyles
     * builds shares them.
     */
    private val backgroundColor = resources.getColor(R.color.colorNativeAdBackground)
    private val backgroundDrawable = ColorDrawable(backgroundColor)

    init {
        val inflater = LayoutInflater.from(ctx)
        inflater.inflate(R.layout.template_view, this, true)
    }

    var state: AdState? = null

    /**
     * The getter builds a new NativeTemplateStyle on each access, each using the same
     * backgroundDrawable.
     */
    private val adStyles: NativeTemplateStyle
        get() = NativeTemplateStyle.Builder()
            .withMainBackgroundColor(backgroundDrawable)
            .build()

    /**
     * Loads a native ad into the template view
     */
    fun loadAd(adUnitId: String, request: AdRequest, startMuted: Boolean = true, adListener: AdListener? = null) {
        // These backgrounds are set before the request is sent, so the area has the ad background
        // colour while the ad loads.
        findViewById<LinearLayout>(R.id.headline).setBackgroundColor(backgroundColor)
        findViewById<NativeAdView>(R.id.native_ad_view).setBackgroundColor(backgroundColor)

        val videoOptions: VideoOptions = VideoOptions.Builder()
            .setStartMuted(startMuted)
            .build()

        val adOptions: NativeAdOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        // The forNativeAd callback runs when an ad arrives; it finds the template through
        // AdIds.templateView and applies the style before setting the ad.
        val builder: AdLoader.Builder = AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd: NativeAd ->
                val templateView: TemplateView = findViewById(AdIds.templateView)
                templateView.setStyles(adStyles)
                templateView.setNativeAd(nativeAd)
            }.withNativeAdOptions(adOptions)

        // The listener is attached only when one is passed in; otherwise the loader reports no ad
        // events.
        adListener?.run { builder.withAdListener(adListener) }

        val adLoader: AdLoader = builder
            .build()

        adLoader.loadAd(request)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Timber.d("onAttachedToWindow")
        default.register(this)
        // After super the view is normally attached; if it is already detached, the registration
        // is undone at once so it is not left behind.
        val viewAlreadyDetachedTriggered = !ViewCompat.isAttachedToWindow(this)
        if (viewAlreadyDetachedTriggered) {
            Timber.d("onDetachedFromWindow")
            default.unregister(this@AdTemplateLayout)
        } else {
            // A fresh listener is added on each attach and removes itself on the first detach, so
            // listeners do not pile up when the view is reattached.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {}
                override fun onViewDetachedFromWindow(view: View) {
                    removeOnAttachStateChangeListener(this)
                    Timber.d("onDetachedFromWindow")
                    default.unregister(this@AdTemplateLayout)
                }
            })
        }
    }

    /**
     * Delivery on the main thread is needed because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: IntEvent) {
        Timber.d("event=$event type=${event.code}")
        when (event.code) {
            // Only code 2 is acted on; any other code is just logged.
            2 -> {
                try {
                    // The lookup is nullable in case the template is gone; a NullPointerException
                    // from destroying the ad is logged and sent to Crashlytics instead of
                    // crashing.
                    val templateView: TemplateView? = findViewById(AdIds.templateView)
                    templateView?.destroyNativeAd()
                } catch (ex: NullPointerException) {
                    Timber.e(ex)
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
        }
    }

}
