/*
 * Gives the process-wide default EventBus a top-level name and adds a register that skips
 * subscribers already on the bus.
 */
package event

import org.greenrobot.eventbus.EventBus

/**
 * This is read on every access, not cached here.
 */
val default: EventBus
    get() = EventBus.getDefault()

/**
 * The member register takes precedence, so this does not recurse. A subscriber is registered only
 * once.
 */
fun EventBus.register(subscriber: Any) {
    if (!isRegistered(subscriber))
        register(subscriber)
}
