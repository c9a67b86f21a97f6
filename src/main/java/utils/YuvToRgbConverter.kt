/*
 * Converts one YUV_420_888 image to ARGB pixel by pixel, reading each plane through its row and
 * pixel strides so padded rows and interleaved chroma both work, then copies the result into the
 * bitmap in one call.
 */
package utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image

/** Converts YUV_420_888 camera images to ARGB bitmaps (BT.601 full range) in plain code. */
class YuvToRgbConverter(@Suppress("UNUSED_PARAMETER") ctx: Context) {
    /**
     * Reused across calls and reallocated only when width*height changes, which is why yuvToRgb is
     * synchronized.
     */
    private var pixels = IntArray(0)

    @Synchronized
    fun yuvToRgb(image: Image, output: Bitmap) {
        require(image.format == ImageFormat.YUV_420_888) { "Unsupported image format ${image.format}" }
        val width = image.width
        val height = image.height
        if (pixels.size != width * height) pixels = IntArray(width * height)
        val (yPlane, uPlane, vPlane) = image.planes
        val yBuf = yPlane.buffer
        val uBuf = uPlane.buffer
        val vBuf = vPlane.buffer
        for (row in 0 until height) {
            val yRow = row * yPlane.rowStride
            // 4:2:0 chroma has one sample per 2x2 block, so the row and the column are halved.
            val uRow = (row / 2) * uPlane.rowStride
            val vRow = (row / 2) * vPlane.rowStride
            for (col in 0 until width) {
                val y = (yBuf.get(yRow + col * yPlane.pixelStride).toInt() and 0xFF).toFloat()
                val u = (uBuf.get(uRow + (col / 2) * uPlane.pixelStride).toInt() and 0xFF) - 128f
                val v = (vBuf.get(vRow + (col / 2) * vPlane.pixelStride).toInt() and 0xFF) - 128f
                val r = clamp(y + 1.402f * v)
                val g = clamp(y - 0.344136f * u - 0.714136f * v)
                val b = clamp(y + 1.772f * u)
                pixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * Rounds to nearest, then clamps: 254.6 gives 255, and -3.2 truncates to -2, then clamps to 0.
     */
    private fun clamp(value: Float): Int = (value + 0.5f).toInt().coerceIn(0, 255)
}
