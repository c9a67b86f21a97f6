package face

import android.content.Context
import utils.FaceStorage

/** Whether a face has been registered. */
object FaceState {
    fun faceXPassed(ctx: Context): Boolean =
        FaceStorage.getFaceDirectory(ctx).listFiles()?.isNotEmpty() == true
}
