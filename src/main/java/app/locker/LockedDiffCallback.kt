/*
 * Compares the adapter's old and new row lists for DiffUtil. Any ad slot matches any other ad slot
 * and is never reported as changed. Package rows match by package name and differ when any field
 * differs. Rows of different kinds never match.
 */
package app.locker

import androidx.recyclerview.widget.DiffUtil
import app.nativead.AdTemplateLayout

/**
 * DiffUtil callback for locker adapter.
 */
class LockedDiffCallback(
    private val oldItems: List<Any>,
    private val newItems: List<Any>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    /**
     * Identity for PackageItem is its package, so a changed lock state is a change of the same
     * item.
     */
    override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
        val oldItem = oldItems[oldPos]
        val newItem = newItems[newPos]
        return when {
            oldItem is AdTemplateLayout && newItem is AdTemplateLayout -> true
            oldItem is PackageItem && newItem is PackageItem -> oldItem.pkg == newItem.pkg
            else -> false
        }
    }

    override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
        val oldItem = oldItems[oldPos]
        val newItem = newItems[newPos]
        return when {
            oldItem is AdTemplateLayout && newItem is AdTemplateLayout -> true
            oldItem is PackageItem && newItem is PackageItem -> oldItem == newItem
            else -> false
        }
    }

    /**
     * DiffUtil asks only for rows that match but differ; this non-null value sends them to
     * LockerAdapter's payload bind, which swaps the lock icon and toasts instead of doing a full
     * rebind.
     */
    override fun getChangePayload(oldPos: Int, newPos: Int): Any? {
        return 0
    }
}
