/*
 * Two Activity shortcuts. fm names the support fragment manager. startActivitySafely turns a
 * missing handler into false and lets other exceptions through.
 */
package common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

val FragmentActivity.fm: FragmentManager
    get() = supportFragmentManager

/** Returns false when no activity handles the intent. */
fun Activity.startActivitySafely(intent: Intent): Boolean =
    try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
