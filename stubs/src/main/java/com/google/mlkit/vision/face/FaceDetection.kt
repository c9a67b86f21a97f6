// Stand-in for ML Kit face detection (not served here). It works from the pixels: the most
// common colour of the (upright) image is the background, and every other distinct colour is one
// face whose bounding box covers all pixels of that colour. The options do not change the result.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetectorOptions private constructor(
    val performanceMode: Int, val landmarkMode: Int, val classificationMode: Int
) {
    class Builder {
        private var performanceMode = 1
        private var landmarkMode = 1
        private var classificationMode = 1
        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, classificationMode)
    }
}

class Face internal constructor(val boundingBox: Rect)

class FaceDetector internal constructor(val options: FaceDetectorOptions) : Closeable {
    @Volatile private var closed = false

    /** Detects synchronously and returns a completed task; after close every task fails. */
    fun process(image: InputImage): Task<List<Face>> = try {
        check(!closed) { "The detector is closed." }
        Tasks.forResult(detect(upright(image)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {
        closed = true
    }

    private fun upright(image: InputImage): Bitmap {
        val b = image.bitmapInternal
        if (image.rotationDegrees == 0) return b
        val m = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, false)
    }

    private fun detect(bitmap: Bitmap): List<Face> {
        val w = bitmap.width
        val pixels = IntArray(w * bitmap.height)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.height)
        val counts = HashMap<Int, Int>()
        for (p in pixels) counts[p] = (counts[p] ?: 0) + 1
        val background = counts.maxByOrNull { it.value }?.key ?: return emptyList()
        // In order of each colour's first pixel, row by row.
        val boxes = LinkedHashMap<Int, Rect>()
        for (i in pixels.indices) {
            val p = pixels[i]
            if (p == background) continue
            val x = i % w
            val y = i / w
            // Each colour keeps one box that grows to cover all its pixels, right and bottom
            // exclusive, so two distant red squares form one face; a red 2×2 square at x and y 1
            // to 2 gives (1, 1, 3, 3). ML Kit finds faces from facial features instead.
            boxes.getOrPut(p) { Rect(x, y, x + 1, y + 1) }.union(x, y, x + 1, y + 1)
        }
        return boxes.values.map { Face(it) }
    }
}
