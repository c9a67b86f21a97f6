/*
 * Cross-fades between two inflated child views, a filled one and an empty one, over 300 ms.
 * setFilled snaps both alphas to the start of the transition, cancels any running fade, then runs
 * the two alpha animators forward or in reverse.
 */
package app.pinlock2

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.pinlock.R

class CrossFadeView constructor(
  ctx: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(ctx, attrs, defStyleAttr) {

  private val viewCache = mutableMapOf<Int, View>()

  init {
    LayoutInflater.from(ctx).inflate(R.layout.view_cross_fade, this, true)

    findCachedView(R.id.filled_view)!!.alpha = 0f
    findCachedView(R.id.empty_view)!!.alpha = 1f
  }

  private var filled = false

  /**
   * Declared after the init block, because initializers run in declaration order; the views must
   * already be inflated when the animators target them.
   */
  private val showAnimator = ObjectAnimator.ofFloat(findCachedView(R.id.filled_view), "alpha", 0f, 1f)
    .apply { duration = 300 }

  private val hideAnimator = ObjectAnimator.ofFloat(findCachedView(R.id.empty_view), "alpha", 1f, 0f)
    .apply { duration = 300 }

  fun setFilled(filled: Boolean) {
    this.filled = filled

    // These are start points: filled=true puts filled_view at 0 and empty_view at 1, which the
    // forward animators take to 1 and 0; false starts at 1 and 0, and reversing takes them back.
    findCachedView(R.id.filled_view)!!.alpha = if (filled) 0f else 1f

    findCachedView(R.id.empty_view)!!.alpha = if (filled) 1f else 0f

    // Cancelling first stops a half-finished fade from fighting the new one.
    showAnimator.cancel()
    hideAnimator.cancel()

    if (filled) {
      showAnimator.start()
      hideAnimator.start()
    } else {
      showAnimator.reverse()
      hideAnimator.reverse()
    }
  }

  /**
   * Only views that are found get cached, so a missing id is looked up again on every call.
   */
  private fun findCachedView(id: Int): View? =
    viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
}
