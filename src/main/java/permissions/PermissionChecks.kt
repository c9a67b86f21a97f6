/*
 * Answers permission questions without showing anything to the user. hasUsageAccess reads the
 * app-op for usage stats, and hasPermission checks a runtime permission against the context that
 * AppContextHolder holds.
 */
package permissions

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.core.content.ContextCompat
import appcontext.AppContextHolder

object PermissionChecks {
    /** Whether the user granted this app usage access (PACKAGE_USAGE_STATS) in the settings. */
    fun hasUsageAccess(ctx: Context): Boolean {
        val appOps = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Android Q added unsafeCheckOpNoThrow and deprecated checkOpNoThrow, and neither throws.
        // Only MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED give false.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }
}

/**
 * True only for PERMISSION_GRANTED. No dialog is shown.
 */
fun hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(AppContextHolder.getContext(), permission) == PackageManager.PERMISSION_GRANTED
