/*
 * Shows a dialog with only an OK button, titled with the app name. Its message fills the
 * version_format string with this package's versionName, which is read from the package manager on
 * every call.
 */
package app.about

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.zenvetor.janus.R

object AboutDialog {

    /** [themeRes] must be an AppCompat dialog theme. */
    fun show(activity: Activity, themeRes: Int) {
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        AlertDialog.Builder(activity, themeRes)
            .setTitle(R.string.app_name)
            .setMessage(activity.getString(R.string.version_format, version))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
