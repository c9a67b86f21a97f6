package app.dispatch

import coroutine.BaseMainDispatcher
import coroutine.DispatcherSupport

/**
 * Sealed, so direct subclasses must live in this module and package.
 */
sealed class HandlerDispatcher : BaseMainDispatcher(), DispatcherSupport {

}
