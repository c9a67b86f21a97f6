/*
 * Turns face bitmaps into embedding vectors with a TensorFlow Lite model read from the app's
 * assets, then scores a new face by its nearest registered embedding. create loads the model bytes
 * and the label lines. setRegistered must run with at least one face before recognize returns a
 * finite score. Both go through embed, which scales one image, packs its pixels into an input
 * buffer and runs the interpreter.
 */
package recognition

import android.content.res.AssetManager
import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import org.tensorflow.lite.Interpreter

/**
 * A face embedding model run through the TensorFlow Lite [Interpreter]. Faces are compared by the
 * Euclidean distance of their embeddings.
 */
class FaceNetModel private constructor(
    private val interpreter: Interpreter,
    val labels: List<String>,
    private val inputSize: Int,
    private val isQuantized: Boolean,
) {
    /**
     * Replaced as a whole by setRegistered, never edited in place.
     */
    private var registered: List<FloatArray> = emptyList()

    /** Computes and keeps the embeddings of the registered faces. */
    fun setRegistered(faces: List<Bitmap>) {
        registered = faces.map { embed(it) }
    }

    /** The smallest distance between [bitmap]'s embedding and a registered one. */
    fun recognize(bitmap: Bitmap): Float {
        val embedding = embed(bitmap)
        // With no registered faces the result is Float.MAX_VALUE, larger than any real distance.
        return registered.minOfOrNull { distance(embedding, it) } ?: Float.MAX_VALUE
    }

    /**
     * Synchronized, so two threads never run the one interpreter at the same time.
     */
    @Synchronized
    private fun embed(bitmap: Bitmap): FloatArray {
        val scaled = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)
        val pixels = IntArray(inputSize * inputSize)
        scaled.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
        // Each pixel takes three channels, one byte each when quantized or a four-byte float
        // otherwise. With inputSize 112, a float input takes 112 * 112 * 3 * 4 = 150528 bytes.
        val input = ByteBuffer.allocateDirect(pixels.size * 3 * (if (isQuantized) 1 else 4))
            .order(ByteOrder.nativeOrder())
        for (p in pixels) {
            // Shifts of 16, 8 and 0 pick red, green and blue out of the ARGB pixel, and alpha is
            // dropped.
            for (shift in 16 downTo 0 step 8) {
                val value = (p shr shift) and 0xFF
                // Float input maps 0..255 to about -0.996..0.996. For example, 255 gives (255 -
                // 127.5) / 128 = 0.996.
                if (isQuantized) input.put(value.toByte()) else input.putFloat((value - 127.5f) / 128f)
            }
        }
        // Back to position 0, so the interpreter reads the buffer from its start.
        input.rewind()
        // One batch of EMBEDDING_SIZE floats, which run fills in place.
        val output = Array(1) { FloatArray(EMBEDDING_SIZE) }
        interpreter.run(input, output)
        return output[0]
    }

    companion object {
        private const val EMBEDDING_SIZE = 192
        private const val ASSET_PREFIX = "file:///android_asset/"

        fun create(
            assets: AssetManager,
            modelFile: String,
            labelFile: String,
            inputSize: Int,
            isQuantized: Boolean,
        ): FaceNetModel {
            // The prefix is stripped, so names given as asset URIs still open through
            // AssetManager.
            val bytes = assets.open(modelFile.removePrefix(ASSET_PREFIX)).use { it.readBytes() }
            // The interpreter gets a direct buffer in native byte order, rewound after filling so
            // that it is read from the start.
            val model = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
            model.put(bytes)
            model.rewind()
            // One label per line of the label file.
            val labels = assets.open(labelFile.removePrefix(ASSET_PREFIX)).bufferedReader().use { it.readLines() }
            return FaceNetModel(Interpreter(model), labels, inputSize, isQuantized)
        }

        /**
         * Euclidean distance over the length of a. Both arrays are expected to hold EMBEDDING_SIZE
         * entries.
         */
        private fun distance(a: FloatArray, b: FloatArray): Float {
            var sum = 0f
            for (i in a.indices) {
                val d = a[i] - b[i]
                sum += d * d
            }
            return sqrt(sum)
        }
    }
}
