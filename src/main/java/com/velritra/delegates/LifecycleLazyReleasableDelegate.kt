/*
 * Lifecycle observer that passes a lazy value to the callback of the first pair matching each
 * event. It skips events until the value exists, so observing never forces initialization.
 */
package com.velritra.delegates

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleLazyReleasableDelegate<T : Any>(
    private val initializer: Lazy<T>,
    private val observers: Array<Pair<Lifecycle.Event, ((T) -> Unit)?>>
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (!initializer.isInitialized()) return
         observers.firstOrNull { p -> p.first == event }?.second?.invoke(initializer.value)
    }
}
