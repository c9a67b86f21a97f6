/*
 * Builds the main-thread dispatcher once, when this object is first loaded, by wrapping an async
 * main-looper handler in HandlerContext. createHandler picks how that handler is made from the API
 * level.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.InvocationTargetException

object MainDispatcherLoader {

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * runCatching turns any exception from building the handler or context into null, so callers
     * must handle a missing dispatcher.
     */
    @JvmField
    val mainDispatcher: HandlerDispatcher? = runCatching {
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    // Async handlers come from Handler.createAsync on API 28+ and from the hidden constructor before that
    @JvmStatic
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    @Suppress("SameParameterValue")
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // A non-async request, or any device below Jelly Bean, gets a plain synchronous Handler.
        return if (!async || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Handler(looper)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        } else {
            val constructor = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType,
                )
            } catch (e: NoSuchMethodException) {
                // If the three-argument constructor is absent, this returns early with a
                // synchronous Handler instead of failing.
                return Handler(looper)
            }

            constructor.newInstance(looper, null, true)
        }
    }
}
