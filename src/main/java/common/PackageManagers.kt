/*
 * Launches store, share and mail intents for this app through startActivitySafely. On a device
 * without a matching app, nothing happens, except that the store search falls back to a web link.
 * None of the methods report failure to the caller.
 */
package common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.zenvetor.janus.R

object PackageManagers {
    fun getPackageManager(ctx: Context): PackageManager = ctx.packageManager

    /** Offers this app's store link to any app that takes plain text. */
    fun shareApp(activity: Activity) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${activity.packageName}")
        // A chooser with no title lists every app that accepts the text.
        activity.startActivitySafely(Intent.createChooser(send, null))
    }

    /** The developer's apps in the store app, or on the store's web page without one. */
    fun openMoreApps(activity: Activity) {
        // Uri.encode escapes the name, so a space becomes %20 in both links.
        val query = "search?q=pub:" + Uri.encode(activity.getString(R.string.developer_name))
        if (!activity.startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse("market://$query")))) {
            activity.startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/$query")))
        }
    }

    fun sendFeedback(activity: Activity, email: String, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        activity.startActivitySafely(intent)
    }
}
