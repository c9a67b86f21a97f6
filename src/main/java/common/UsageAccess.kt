/*
 * Compares the running SDK with Lollipop; older versions need no usage access.
 */
package common

import android.os.Build

object UsageAccess {
    /** Seeing the foreground app needs usage access from Lollipop on. */
    fun isRequired(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
