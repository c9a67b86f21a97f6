/*
 * Forwards app log calls to Timber at the debug, info, verbose and error levels.
 */
package logging

import timber.log.Timber

object Logger {
    fun debug(msg: String) = Timber.d(msg)

    fun info(msg: String) = Timber.i(msg)

    fun log(msg: String) = Timber.v(msg)

    fun error(t: Throwable) = Timber.e(t)
}
