package suppression.base

import android.os.Build
import platform.PlatformSupport

open class SuppressionBase : PlatformSupport() {
    /**
     * Hands off to the platform only when the SDK level is unknown or at least KitKat (where
     * Throwable.addSuppressed exists); below it the suppressed exception is ignored.
     */
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            super.addSuppressed(cause, exception)
        }
    }

    /**
     * A missing or non-positive SDK level counts as new enough for every version.
     */
    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersionHolder.sdkInt
        return sdkInt == null || sdkInt >= version
    }

    private object SdkVersionHolder {
        // Read through reflection so this also works where the Android classes are missing.
        @JvmField
        val sdkInt: Int? = runCatching {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
