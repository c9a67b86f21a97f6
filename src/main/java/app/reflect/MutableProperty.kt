/*
 * Combines Property and PropertyBase and adds no members of its own.
 */
package app.reflect

interface MutableProperty<T, V> : Property<T, V>, PropertyBase<V> {
}
