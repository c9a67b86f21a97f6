/*
 * Builds a lazy value tied to the owner's lifecycle and registers the event and observer pairs
 * with LifecycleLazyReleasableDelegate. The returned Lazy is the same one both observers hold.
 */
package delegates

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.velritra.delegates.LifecycleLazyReleasableDelegate

/**
 * A lazy value, created at the latest on ON_RESUME, whose [observers] run on their lifecycle event
 * once the value exists.
 */
fun <T : Any> LifecycleOwner.lifecycleInitialization(
    vararg observers: Pair<Lifecycle.Event, ((T) -> Unit)?>,
    initializer: () -> T
): Lazy<T> {
    val value = lazy(initializer)
    // Reading value on ON_RESUME forces creation, so later events find the value already made.
    lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) value.value })
    lifecycle.addObserver(LifecycleLazyReleasableDelegate(value, arrayOf(*observers)))
    return value
}
