/*
 * True only when the face directory lists at least one file; a null listing counts as false.
 */
package face

import android.content.Context
import utils.FaceStorage

/** Whether a face has been registered. */
object FaceState {
    fun facePassed(ctx: Context): Boolean =
        FaceStorage.getFaceDirectory(ctx).listFiles()?.isNotEmpty() == true
}
