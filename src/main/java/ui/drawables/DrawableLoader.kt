/*
 * Loads a drawable by resource id through the API each Android level offers.
 */
package ui.drawables

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue

object DrawableLoader {
    /**
     * Created only when the pre-Jelly Bean branch first runs.
     */
    private val typedValueHolder = lazy(TypedValueFactory)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun loadDrawable(context: Context, id: Int): Drawable? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getDrawable(id)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            context.resources.getDrawable(id)
        } else {
            // Below Jelly Bean the id is resolved into one shared TypedValue; the lock keeps
            // concurrent callers from overwriting it before resourceId is read.
            val resourceId = synchronized(sharedTypedValue()) {
                context.resources.getValue(id, sharedTypedValue(), true)
                sharedTypedValue().resourceId
            }
            context.resources.getDrawable(resourceId)
        }

    private fun sharedTypedValue(): TypedValue = typedValueHolder.value
}
