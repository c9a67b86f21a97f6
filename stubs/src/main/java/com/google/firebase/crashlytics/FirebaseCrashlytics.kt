// Stand-in for Firebase Crashlytics (not served here): a recorded exception goes to
// android.util.Log; nothing is sent.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    /** No effect: nothing is ever sent. */
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}

    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", "Recorded non-fatal exception", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
