package app.nativead

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.y_2
import app.ids.AdIds
import com.zenvetor.janus.R
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import event.IntEvent
import event.bus
import event.register
import org.greenrobot.eventbus.ThreadMode
import q3.c_2
import q3.e_2
import q3.f_2
import q3.v_2
import t9.m_2

class AdTemplateLayout(
    ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(ctx, attrs, defStyleAttr) {

    enum class AdState {
        LOADING,
        FAILED,
        LOADED
    }

    /**
     * The colour is resolved once, when the view is constructed.
     */
    private val backgroundColor = resources.getColor(R.color.colorNativeAdBackground)
    private val backgroundDrawable = ColorDrawable(backgroundColor)

    init {
        val inflater = LayoutInflater.from(ctx)
        inflater.inflate(R.layout.template_view, this, true)
    }

    var state: AdState? = null

    /**
     * Rebuilt on every read, so each delivered ad gets a fresh style object.
     */
    private val adStyles: c3.a_2
        get() = c3.a_2.a_3()
            .b(backgroundDrawable)
            .a()

    /**
     * Loads a native ad into the template view
     */
    fun loadAd(adUnitId: String, request: f_2, startMuted: Boolean = true, adListener: c_2? = null) {
        // Both backgrounds are set before the request, so they show while loading.
        findViewById<LinearLayout>(R.id.headline).setBackgroundColor(backgroundColor)
        findViewById<NativeAdView>(R.id.native_ad_view).setBackgroundColor(backgroundColor)

        val videoOptions: v_2 = v_2.a_2()
            .b(startMuted)
            .a()

        val adOptions: d4.b_2 = d4.b_2.a_2()
            .g(videoOptions)
            .a()

        val builder: e_2.a_2 = e_2.a_2(context, adUnitId)
            .c { nativeAd: NativeAd ->
                val templateView: TemplateView = findViewById(AdIds.templateView)
                templateView.setStyles(adStyles)
                templateView.setNativeAd(nativeAd)
            }.f(adOptions)

        // A listener is attached only when one is passed.
        adListener?.run { builder.e(adListener) }

        val adLoader: e_2 = builder
            .a()

        adLoader.a(request)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        db.a_2.a.f("onAttachedToWindow")
        bus.register(this)
        // If this check is false, the bus registration above is undone at once. Otherwise it is
        // undone on the first detach.
        val viewAlreadyDetachedTriggered = !y_2.U(this)
        if (viewAlreadyDetachedTriggered) {
            db.a_2.a.f("onDetachedFromWindow")
            bus.r(this@AdTemplateLayout)
        } else {
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {}
                override fun onViewDetachedFromWindow(view: View) {
                    // The listener removes itself, so repeated attaches never stack listeners or
                    // unregister twice.
                    removeOnAttachStateChangeListener(this)
                    db.a_2.a.f("onDetachedFromWindow")
                    bus.r(this@AdTemplateLayout)
                }
            })
        }
    }

    /**
     * ThreadMode.MAIN asks for main-thread delivery, which the view calls below need.
     */
    @m_2(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: IntEvent) {
        db.a_2.a.f("event=$event type=${event.code}")
        when (event.code) {
            // Only code 2 is handled; every other code is just logged.
            2 -> {
                try {
                    val templateView: TemplateView? = findViewById(AdIds.templateView)
                    templateView?.c()
                } catch (ex: NullPointerException) {
                    db.a_2.a.m(ex)
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
        }
    }

}
