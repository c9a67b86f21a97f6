/*
 * Supplies ThreadLocalRandomSource as the Random strategy from Android N on, otherwise the base
 * class strategy.
 */
package suppression.api24

import android.os.Build
import app.random.ThreadLocalRandomSource
import kotlin.random.Random
import suppression.base.SuppressionBase

open class SuppressionApi24 : SuppressionBase() {
    override fun createStrategy(): Random =
        if (isSdkAtLeast(Build.VERSION_CODES.N)) {
            ThreadLocalRandomSource()
        } else {
            super.createStrategy()
        }

    /**
     * An unknown SDK level counts as new enough.
     */
    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersionHolder.sdkInt
        return sdkInt == null || sdkInt >= version
    }

    /**
     * Read once on first access; non-Int or non-positive values become null.
     */
    private object SdkVersionHolder {
        // Read through reflection so this also works where the Android classes are missing.
        @JvmField
        val sdkInt: Int? = runCatching {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
