/*
 * Gives the lock screen logic nullable access to a lock button and an icon image.
 */
package lock.ui

import android.widget.ImageButton
import android.widget.ImageView

interface LockActivityView {
    val lockButton: ImageButton?
    val iconView: ImageView?
}
