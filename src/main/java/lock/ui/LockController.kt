/*
 * Drives a lock screen: onCreate shows the icon of the package named in the intent, tints the
 * status bar from that icon and makes the lock button open settings. Sound and vibration feedback
 * follow the Settings2 switches. The settingsOpened flag is set by that button and cleared by
 * resetSettingsFlag, and it stops finishIfUnlocked from exiting while settings are open. The view
 * passed in must also be an Activity, because the methods cast it to one.
 */
package lock.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import app.lock.util.AppUtils
import app.lock.util.Settings2
import app.lock.util.getCurrentTime
import androidx.core.graphics.drawable.toBitmap
import com.zenvetor.janus.R
import java.lang.ref.WeakReference
import androidx.palette.graphics.Palette
import sparrow.peter.applockapplicationlocker.settings.LockSettingsActivity
import sparrow.peter.applockapplicationlocker.ui.ExitActivity
import unlock.UnlockActions

class LockController(
    context: Context,
    lockActivity: LockActivityView
) {
    private val appContext = context.applicationContext
    /**
     * Held weakly so the activity can be collected; the casts to Activity below throw once it is
     * gone.
     */
    private val activityRef = WeakReference(lockActivity)
    /**
     * MediaPlayer.create returns null when the clip cannot be prepared, hence the safe calls.
     */
    private val unlockPlayer by lazy { MediaPlayer.create(appContext, R.raw.unlock) }
    private val failPlayer by lazy { MediaPlayer.create(appContext, R.raw.unrecognized) }
    private var settingsOpened = false

    private val activity: LockActivityView?
        get() = activityRef.get()

    fun handleUnlockIntent(): Boolean {
        val activity = this.activity as Activity
        if (activity.intent.action == "android.intent.action.UNLOCK_APP") {
            UnlockActions.handleUnlockRequest(activity)
            return true
        }
        return false
    }

    fun playUnlockSound() {
        if (Settings2.getEnableSound()) {
            runCatching {
                unlockPlayer?.start()
            }
        }
        // Recorded whether or not sound is enabled.
        Settings2.setLastTimeVerified(getCurrentTime())
    }

    fun playFailureSound() {
        if (Settings2.getEnableSound()) {
            runCatching {
                failPlayer?.start()
            }
        }
        if (Settings2.getEnableVibration()) {
            AppUtils.vibrate(500)
        }
    }

    fun onCreate(savedInstanceState: Bundle?) {
        // Falls back to this app's own package when no extra was passed.
        val monitoringApp = (activity as Activity).intent.getStringExtra("android.intent.extra.PACKAGE") ?: appContext.packageName
        val appIcon = AppUtils.getAppIcon(monitoringApp)
        activity!!.iconView?.setImageDrawable(appIcon)

        // Generated asynchronously; the callback may get null, which applyStatusBarColor handles.
        Palette
            .from(appIcon.toBitmap())
            .generate {
                applyStatusBarColor(it)
            }

        activity?.lockButton?.setOnClickListener {
            settingsOpened = true
            val activity = activityRef.get() as Activity
            activity.startActivity(
                Intent(
                    activity,
                    LockSettingsActivity::class.java
                )
            )
        }
    }

    /**
     * Touching the lazy players here creates any that were never used, only to free them.
     */
    fun release() {
        unlockPlayer?.release()
        failPlayer?.release()
    }

    fun finishIfUnlocked() {
        val activity = this.activity as Activity
        // Only UNLOCK_APP launches that are not finishing and have not opened settings exit.
        if (activity.intent.action == "android.intent.action.UNLOCK_APP" && !activity.isFinishing && !settingsOpened) {
            ExitActivity.start(activity)
        }
    }

    fun resetSettingsFlag() {
        settingsOpened = false
    }

    private fun applyStatusBarColor(palette: Palette?) {
        val window = (activityRef.get() as? Activity)?.window ?: return
        // Green applies when the palette is null or has no vibrant swatch.
        val color = palette?.getVibrantColor(Color.GREEN) ?: Color.GREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        }
        window.decorView.setBackgroundColor(color)
    }
}
