/*
 * Image helpers: a rotate-and-scale Matrix that fits a frame onto a target size, and a blocking ML
 * Kit face detection call.
 */
package utils

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import kotlin.math.abs
import kotlin.math.max

/**
 * detectFaces passes rotation 0, so the bitmap must already be upright. Tasks.await throws if
 * called on the main thread and wraps a failed detection in an ExecutionException.
 */
object ImageUtils {

    /**
     * A matrix that rotates a srcWidth x srcHeight frame by [applyRotation] (a multiple of 90)
     * about its centre and scales it onto a dstWidth x dstHeight one, centred. With
     * [maintainAspectRatio] both axes use the larger scale (the frame is cropped, not stretched).
     */
    fun getTransformationMatrix(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        applyRotation: Int,
        maintainAspectRatio: Boolean,
    ): Matrix {
        val matrix = Matrix()
        // Moving the source centre to the origin first lets the rotation and scale keep it
        // centred, and the last translate moves it to the target centre.
        matrix.postTranslate(-srcWidth / 2f, -srcHeight / 2f)
        matrix.postRotate(applyRotation.toFloat())
        // True for 90 and 270 and their negatives, where width and height swap. For example,
        // 640x480 rotated 90 onto 480x640 gets scale 1 on both axes.
        val transpose = (abs(applyRotation) + 90) % 180 == 0
        val inWidth = if (transpose) srcHeight else srcWidth
        val inHeight = if (transpose) srcWidth else srcHeight
        val scaleX = dstWidth / inWidth.toFloat()
        val scaleY = dstHeight / inHeight.toFloat()
        if (maintainAspectRatio) {
            // 640x480 onto 300x300 gives scaleX 0.469 and scaleY 0.625. Taking 0.625 makes the
            // frame 400x300, so 50 pixels fall off each side.
            val scale = max(scaleX, scaleY)
            matrix.postScale(scale, scale)
        } else {
            matrix.postScale(scaleX, scaleY)
        }
        matrix.postTranslate(dstWidth / 2f, dstHeight / 2f)
        return matrix
    }

    /** Runs [detector] on [bitmap] and blocks until it answers; call it off the main thread. */
    fun detectFaces(detector: FaceDetector, bitmap: Bitmap): List<Face> =
        Tasks.await(detector.process(InputImage.fromBitmap(bitmap, 0)))
}
