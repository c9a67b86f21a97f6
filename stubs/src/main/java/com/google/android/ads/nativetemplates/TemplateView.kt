// Stand-in for the Google Mobile Ads native templates (TemplateView, NativeTemplateStyle; not
// served here): a plain FrameLayout that takes the style's background and holds the ad it is given.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var nativeAd: NativeAd? = null

    fun setStyles(styles: NativeTemplateStyle) {
        styles.mainBackgroundColor?.let { background = it }
    }

    fun setNativeAd(nativeAd: NativeAd) {
        // Only keeps the ad, while the real TemplateView also fills its headline, icon, body and
        // media views from it.
        this.nativeAd = nativeAd
    }

    fun destroyNativeAd() {
        nativeAd?.destroy()
        nativeAd = null
    }
}

class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {
    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null
        fun withMainBackgroundColor(color: ColorDrawable) = apply { mainBackgroundColor = color }
        fun build() = NativeTemplateStyle(mainBackgroundColor)
    }
}
