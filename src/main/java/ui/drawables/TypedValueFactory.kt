/*
 * Function object returning a new TypedValue; DrawableLoader's lazy initializer.
 */
package ui.drawables

import android.util.TypedValue

internal object TypedValueFactory : () -> TypedValue {
    override fun invoke(): TypedValue = TypedValue()
}
