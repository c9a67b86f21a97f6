/*
 * A Timber tree that passes each message with its own priority to Log.println. A null tag is
 * replaced by DEFAULT_TAG, and the throwable argument is not read.
 */
package logging

import android.util.Log
import timber.log.Timber

/**
 * Writes every log call to android.util.Log; Timber has already appended the stack trace of a
 * throwable to the message.
 */
open class LoggerTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: DEFAULT_TAG, message)
    }

    private companion object {
        const val DEFAULT_TAG = "App"
    }
}
