/*
 * Lifecycle observer that passes a fixed value to the callback of the first pair matching each
 * event. A null callback or no match does nothing.
 */
package com.velritra.delegates

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleReleasableDelegate<T : Any>(
    private val value: T,
    private val observers: Array<Pair<Lifecycle.Event, ((T) -> Unit)?>>
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        observers.firstOrNull { p -> p.first == event }?.second?.invoke(value)
    }
}
