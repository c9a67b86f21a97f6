/*
 * Stateless helpers that query the package manager and system services through the context held by
 * AppContextHolder, so callers never pass a Context themselves.
 */
package app.lock.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import activities.ActivityUtils
import appcontext.AppContextHolder
import com.zenvetor.janus.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ui.drawables.DrawableLoader
import logging.Logger
import common.PackageManagers
import services.SystemServices

object AppUtils {

    /**
     * Returns the package's icon. If the package is not installed, or loading runs out of memory,
     * the error is reported to Crashlytics and this app's launcher icon is returned instead, so
     * callers get a non-null drawable unless that fallback load also yields null.
     */
    fun getAppIcon(pkg: String): Drawable {
        return try {
            PackageManagers.getPackageManager(AppContextHolder.getContext()).getApplicationIcon(pkg)
        } catch (e: PackageManager.NameNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            DrawableLoader.loadDrawable(AppContextHolder.getContext(), R.mipmap.ic_launcher)!!
        } catch (e: OutOfMemoryError) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // Asks for a garbage collection before retrying with the fallback icon.
            System.gc()
            DrawableLoader.loadDrawable(AppContextHolder.getContext(), R.mipmap.ic_launcher)!!
        }
    }

    fun isLaunchable(packageName: String): Boolean {
        val intent = PackageManagers.getPackageManager(AppContextHolder.getContext()).getLaunchIntentForPackage(packageName)
        // Returns false when the package has no launch intent; otherwise returns true only if that
        // intent carries the launcher category.
        return intent?.hasCategory(Intent.CATEGORY_LAUNCHER) ?: false
    }

    fun isSystemApp(ai: ApplicationInfo): Boolean {
        // Tests only the FLAG_SYSTEM bit of the flags mask.
        return (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
    }

    fun isOwnApp(ai: ApplicationInfo): Boolean {
        return AppContextHolder.getContext().packageName == ai.packageName
    }


    fun resetActivityState(activity: Activity?) {
        // A null activity is ignored.
        if (activity != null) {
            ActivityUtils.clearTaskFlags(activity)
            ActivityUtils.removeFromRecents(activity)
        }
    }

    fun vibrate(duration: Long) {
        Logger.debug("duration=$duration")
        // API 26 and above use a one-shot effect at the default amplitude, and older releases fall
        // back to the call that takes only a duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var v = SystemServices.get(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))

        } else {
            //deprecated in API 26
            var v = SystemServices.get(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(duration)
        }


    }
}
