// Stand-in for TensorFlow Lite's Interpreter (its native library does not load on this host).
// The model is not run: run() fills the embedding with the mean of each colour channel over a
// grid of cells of the input image, so the same face gives the same embedding.
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.sqrt

/**
 * The model buffer is ignored and never read, whereas TensorFlow Lite's Interpreter loads that
 * model and runs it on each call to run.
 */
class Interpreter(@Suppress("UNUSED_PARAMETER") model: ByteBuffer) : AutoCloseable {

    /**
     * [input]: a float32 ByteBuffer of side x side x 3 values (its own byte order);
     * [output]: Array<FloatArray> whose first row (grid x grid x 3 values) receives the cell means.
     */
    fun run(input: Any, output: Any) {
        val buf = input as ByteBuffer
        val out = (output as Array<*>)[0] as FloatArray
        val side = sqrt(buf.capacity() / 4 / 3.0).toInt()
        val grid = sqrt(out.size / 3.0).toInt()
        val counts = IntArray(grid * grid)
        out.fill(0f)
        for (y in 0 until side) for (x in 0 until side) {
            val cell = (y * grid / side) * grid + x * grid / side
            counts[cell]++
            for (c in 0 until 3) out[cell * 3 + c] += buf.getFloat(((y * side + x) * 3 + c) * 4)
        }
        for (i in 0 until grid * grid * 3) out[i] = out[i] / counts[i / 3].coerceAtLeast(1)
    }

    /** Nothing native to release. */
    override fun close() {}
}
