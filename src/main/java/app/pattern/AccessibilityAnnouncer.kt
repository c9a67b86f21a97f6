/*
 * Speaks a message for a given view through whatever accessibility services are running.
 */
package app.pattern

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import services.SystemServices

object AccessibilityAnnouncer {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @JvmStatic
    fun announceForAccessibility(view: View, announcement: CharSequence) {
        // On API 16 and above, the view's own method does the work; older releases build a
        // notification-state event by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.announceForAccessibility(announcement)
            return
        }

        val manager = SystemServices.get(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Returns early because sendAccessibilityEvent throws when accessibility is disabled.
        if (!manager.isEnabled) {
            return
        }

        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
        event.setSource(view)
        // The class and package names tell the service where the announced text comes from.
        event.className = view.javaClass.name
        event.packageName = view.context.packageName
        event.isEnabled = view.isEnabled
        event.text.add(announcement)
        manager.sendAccessibilityEvent(event)
    }
}
