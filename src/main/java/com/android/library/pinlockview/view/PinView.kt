/*
 * Builds a PIN keypad by inflating a layout of ten digit buttons plus backspace and check, and
 * registering itself as every button's click listener. Presses are routed by the button's label
 * text into a stack of digits, which is mirrored one-for-one by dots in the Indicator. The title
 * and the indicator share one slot: setTitleVisible shows one and hides the other. A PinListener
 * hears when the first digit of a new entry arrives and when check is pressed. getCurrentPin reads
 * the digits back in entry order.
 */
package com.android.library.pinlockview.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import pinlock.R
import java.util.LinkedHashMap
import java.util.Stack

class PinView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(ctx, attrs, defStyleAttr), PinLockButton.ClickListener {

    private val childViews = LinkedHashMap<Int, View>()
    private var currentTitle = ""
    private var titleVisible = true
    private val pinStack = Stack<String?>()
    private val digits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
    private val numberButtons: Array<PinLockButton>

    init {
        LayoutInflater.from(ctx).inflate(R.layout.view_pin_view, this, true)
        // Array position equals the digit value, so index 3 receives the label "3" from digits.
        numberButtons = arrayOf(findChildView(R.id.btn_0) as PinLockButton,
                                findChildView(R.id.btn_1) as PinLockButton,
                                findChildView(R.id.btn_2) as PinLockButton,
                                findChildView(R.id.btn_3) as PinLockButton,
                                findChildView(R.id.btn_4) as PinLockButton,
                                findChildView(R.id.btn_5) as PinLockButton,
                                findChildView(R.id.btn_6) as PinLockButton,
                                findChildView(R.id.btn_7) as PinLockButton,
                                findChildView(R.id.btn_8) as PinLockButton,
                                findChildView(R.id.btn_9) as PinLockButton)
        numberButtons.forEachIndexed { index, button ->
            button.textNumber = digits[index]
            button.mClickListener = this
        }
        (findChildView(R.id.btn_backspace) as PinLockButton).textNumber = resources.getString(R.string.btn_backspace)
        (findChildView(R.id.btn_backspace) as PinLockButton).mClickListener = this
        (findChildView(R.id.btn_check) as PinLockButton).textNumber = resources.getString(R.string.btn_check)
        (findChildView(R.id.btn_check) as PinLockButton).mClickListener = this
    }

    @Synchronized
    override fun onClick(button: PinLockButton?) {
        val buttonText = button?.textNumber
        // Routing compares the label text against the backspace and check strings. Any other label
        // is treated as a digit.
        when(buttonText) {
            resources.getString(R.string.btn_backspace) -> {
                if (!pinStack.empty()) {
                    pinStack.pop()
                    (findChildView(R.id.indicator) as Indicator).removeDot()
                    // Deleting the last digit brings the title back in place of the empty
                    // indicator.
                    if (pinStack.empty())
                        setTitleVisible(true)
                }
            }
            resources.getString(R.string.btn_check) -> listener?.onCheckPressed()
            else -> {
                setTitleVisible(false)
                // onPinEmpty fires before the push, so it marks the first digit of a new entry,
                // for example after clear().
                if (pinStack.empty())
                    listener?.onPinEmpty()
                // Input is capped at 10 digits. Further presses are ignored, but the title still
                // gets hidden.
                if (pinStack.size < 10) {
                    pinStack.push(buttonText)
                    (findChildView(R.id.indicator) as Indicator).addDot()
                }
            }
        }
    }

    var listener: PinListener? = null

    /**
     * A Stack iterates bottom to top, so digits come out in the order pressed; pressing 1 then 2
     * gives "12".
     */
    fun getCurrentPin(): String = pinStack.joinToString("")

    val size: Int
        get() = pinStack.size

    /**
     * Empties the stack and the dots together, but leaves title visibility unchanged.
     */
    fun clear() {
        pinStack.clear()
        (findChildView(R.id.indicator) as Indicator).clearDots()
    }

    fun showTitle(titleString: String) {
        setTitleVisible(true)
        setTitleString(titleString)
    }

    fun setTitleVisible(visible: Boolean) {
        titleVisible = visible
        (findChildView(R.id.title) as TextView).visibility = if (visible) View.VISIBLE else View.GONE
        (findChildView(R.id.indicator) as Indicator).visibility = if (visible) View.GONE else View.VISIBLE
    }

    fun setTitleString(title: String) {
        currentTitle = title
        (findChildView(R.id.title) as TextView).text = title
    }

    /**
     * Reads the displayed text rather than currentTitle.
     */
    fun getTitleString(): String {
        return (findChildView(R.id.title) as TextView).text.toString()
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

    interface PinListener {
        fun onPinEmpty()
        fun onCheckPressed()
    }
}
