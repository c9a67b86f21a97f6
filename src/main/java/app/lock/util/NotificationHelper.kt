/*
 * Puts a service into the foreground with a silent, persistent notification; tapping it reopens
 * the app's entry screen in a fresh task.
 */
package app.lock.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color

import com.zenvetor.janus.R

import sparrow.peter.applockapplicationlocker.ui.EntryActivity

object NotificationHelper {

    private val cameraChannel = NotificationChannelData("camera_warning", "Camera Notification")

    fun showForegroundNotification(service: Service) {

        val notificationManager =
            service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // NotificationChannel and this Builder constructor exist only from API 26. IMPORTANCE_NONE
        // keeps the notification from making sound or appearing as a pop-up.
        val foregroundChannel = NotificationChannel(
            "channel_foreground",
            "Foreground",
            NotificationManager.IMPORTANCE_NONE
        )
        notificationManager.createNotificationChannel(foregroundChannel)

        val openApp = Intent(service, EntryActivity::class.java)
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK removes any
        // existing task, so the entry screen opens alone.
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // A mutability flag is mandatory from API 31, and FLAG_IMMUTABLE satisfies it.
        val pendingOpenApp = PendingIntent.getActivity(
            service, 0, openApp,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification = Notification.Builder(service, foregroundChannel.id)
            .setSmallIcon(R.drawable.ic_stat_verified)
            .setContentTitle(service.getString(R.string.foreground_title))
            .setContentIntent(pendingOpenApp)
            .setColor(Color.GREEN)
            .build()

        // startForeground requires a non-zero notification id.
        service.startForeground(1, notification)
    }

    private data class NotificationChannelData(val id: String, val name: String)
}
