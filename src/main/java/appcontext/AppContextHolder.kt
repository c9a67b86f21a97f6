/*
 * Returns splitties' appCtx from a plain function and reads it anew on every call.
 */
package appcontext

import android.content.Context
import splitties.init.appCtx

object AppContextHolder {
    /**
     * The application context; androidx.startup's InitializationProvider sets it before
     * App.onCreate runs.
     */
    fun getContext(): Context = appCtx
}
