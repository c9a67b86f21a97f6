/*
 * Fetches an app icon on AsyncTask's background thread through AppUtils.getAppIcon and sets it on
 * the UI thread. It holds the ImageView only weakly, so a discarded view is not kept alive.
 */
package app.icon

import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.widget.ImageView
import app.lock.util.AppUtils
import java.lang.ref.WeakReference

/** Loads an app's icon off the main thread and sets it on the view, unless cancelled first. */
@Suppress("DEPRECATION")
class IconLoadTask(imageView: ImageView) : AsyncTask<String, Void, Drawable?>() {
    private val viewRef = WeakReference(imageView)

    override fun doInBackground(vararg params: String): Drawable? = AppUtils.getAppIcon(params[0])

    override fun onPostExecute(result: Drawable?) {
        if (isCancelled) return
        viewRef.get()?.setImageDrawable(result)
    }
}
