/*
 * Keeps registered faces on disk: saveFace writes one PNG per call, and loadRegistered reads them
 * all back in name order.
 */
package utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/** Registered faces, kept as PNG files in the app's "faces" directory. */
object FaceStorage {

    /**
     * mkdirs runs on every call, so callers always get a directory that exists.
     */
    fun getFaceDirectory(ctx: Context): File = File(ctx.filesDir, "faces").apply { mkdirs() }

    fun saveFace(ctx: Context, bitmap: Bitmap) {
        // The save time in milliseconds names the file, and loadRegistered sorts on that name.
        val file = File(getFaceDirectory(ctx), "face_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Oldest first, as long as the timestamps have the same number of digits. A null listing gives
     * an empty list, and files that fail to decode are dropped.
     */
    fun loadRegistered(ctx: Context): List<Bitmap> =
        getFaceDirectory(ctx).listFiles().orEmpty()
            .sortedBy { it.name }
            .mapNotNull { BitmapFactory.decodeFile(it.path) }
}
