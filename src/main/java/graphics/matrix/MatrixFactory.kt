/*
 * Returns a new Matrix set to translate by the given x and y.
 */
package graphics.matrix

import android.graphics.Matrix

object MatrixFactory {
    @JvmStatic
    fun createTranslation(x: Float, y: Float): Matrix =
        Matrix().apply {
            setTranslate(x, y)
        }
}
