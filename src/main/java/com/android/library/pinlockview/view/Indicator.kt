/*
 * Shows one dot per entered PIN digit. Dots are added and removed last-in first-out. A stack
 * mirrors the added dot views so that the newest dot is always the one removed.
 */
package com.android.library.pinlockview.view

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.widget.LinearLayout
import app.pinlock2.CrossFadeView
import java.util.Stack

class Indicator @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(ctx, attrs, defStyleAttr) {

    private val dots = Stack<CrossFadeView>()

    fun addDot() {
        val dot = CrossFadeView(context)
        val density = this.resources.displayMetrics.densityDpi
        // Dot size is set in raw pixels by density bucket. For example, a high-density screen gets
        // 30×30, and an unlisted density falls back to 45×45.
        val lp = when(density) {
            DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM -> LinearLayout.LayoutParams(15, 15)
            DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH -> LinearLayout.LayoutParams(30, 30)
            DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH -> LinearLayout.LayoutParams(45, 45)
            else -> LinearLayout.LayoutParams(45, 45)
        }
        lp.setMargins(10, 10, 10, 10)
        addView(dot, lp)
        dot.setFilled(true)
        dots.push(dot)
    }

    fun removeDot() {
        // Calling this with no dots does nothing, so extra backspaces are harmless.
        if (dots.empty())
            return
        removeView(dots.pop())
    }

    fun clearDots() {
        while (!dots.isEmpty())
            removeDot()
    }



}
