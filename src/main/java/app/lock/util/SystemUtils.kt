/*
 * Top-level helpers that find the default home-screen package and read the wall-clock time in
 * milliseconds.
 */
package app.lock.util

import android.content.Intent
import android.content.pm.PackageManager

import appcontext.AppContextHolder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import common.PackageManagers

fun getHomePackageName(): String? {
    val intent = Intent(Intent.ACTION_MAIN)
    var pkg: String? = null
    try {
        intent.addCategory(Intent.CATEGORY_HOME)
        // With MATCH_DEFAULT_ONLY, this resolves to the default home activity, or to the system
        // chooser if no default is set. Any exception is reported and leaves the result null.
        val info = PackageManagers.getPackageManager(AppContextHolder.getContext()).resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (info != null && info.activityInfo != null) {
            pkg = info.activityInfo?.packageName
        }
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
    return pkg
}

fun getCurrentTime(): Long {
    return System.currentTimeMillis()
}
