package app.locker

import com.zenvetor.janus.R

/**
 * Data class equality covers all four fields; LockedDiffCallback uses it as content equality.
 */
data class PackageItem(
    val title: String,
    val description: String,
    val pkg: String,
    val isLocked: Boolean
) {
    /**
     * Provides resource id for view.
     */
    val iconRes: Int
        get() = if (isLocked) { R.drawable.fr_locker_lock } else {
            R.drawable.fr_locker_lock_open
        }

    /**
     * Returns item's label.
     */
    fun getLabel(): String { return title }
}
