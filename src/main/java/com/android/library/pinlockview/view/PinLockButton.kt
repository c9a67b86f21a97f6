/*
 * Inflates a keypad button layout and reports a press through ClickListener as soon as the finger
 * goes down, not on release. A press shows the click_effect view at full opacity, and lifting or
 * cancelling fades it out over 500 ms using one shared animator. The property setters pass text,
 * size, color, background and typeface into child views, which are found through a per-id cache.
 */
package com.android.library.pinlockview.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import pinlock.R
import java.util.LinkedHashMap

class PinLockButton @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(ctx, attrs, defStyleAttr) {

    private val childViews = LinkedHashMap<Int, View>()
    private val clickEffectAnimator: ObjectAnimator
    var mClickListener: ClickListener? = null

    init {
        LayoutInflater.from(ctx).inflate(R.layout.view_pin_lock_button, this, true)
        clickEffectAnimator  = ObjectAnimator.ofFloat(findChildView(R.id.click_effect), "alpha", 1f, 0f)
                .setDuration(500)
        // The effect starts hidden, so it only appears once the button is touched.
        findChildView(R.id.click_effect)!!.alpha = 0f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                mClickListener?.onClick(this)
                // Cancelling first stops a fade left over from an earlier release from overwriting
                // the reset to alpha 1.
                clickEffectAnimator.cancel()
                findChildView(R.id.click_effect)!!.alpha = 1f
                true
            }
            // Returning true on down is what lets the view receive these later events. Cancel also
            // starts the fade, so an interrupted gesture does not leave the effect lit.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                clickEffectAnimator.start()
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    var textNumber: String = ""
        set(value) {
            field = value
            (findChildView(R.id.text_number) as TextView).text = value
        }

    /**
     * The value is read in scaled pixels, so 20 follows the user's font scale.
     */
    var textSize: Float = 20f
        set(value) {
            field = value
            (findChildView(R.id.text_number) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, value)
        }

    var textColor: Int = 0
        set(value) {
            field = value
            (findChildView(R.id.text_number) as TextView).setTextColor(value)
        }

    @DrawableRes
    var backgroundRes: Int = 0
        set(value) {
            field = value
            findChildView(R.id.click_effect)!!.setBackgroundResource(value)
        }

    var typeFace: Typeface? = null
        set(value) {
            field = value
            (findChildView(R.id.text_number) as TextView).typeface = value
        }

    // Looks up a child view once and caches it by id
    fun findChildView(id: Int): View? {
        var view = childViews[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                childViews[id] = view
            }
        }
        return view
    }

    companion object

    interface ClickListener {
        fun onClick(button: PinLockButton?)
    }
}
