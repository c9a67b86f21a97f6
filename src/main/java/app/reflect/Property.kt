/*
 * A value read from a receiver T, either through get, by calling it as a function, or through its
 * getter object.
 */
package app.reflect

interface Property<in T, out V> : PropertyBase<V>, Function1<T, V> {
  fun get(receiver: T): V

  val getter: Getter<T, V>

  interface Getter<in T, out V> : Invocable<V>, Function<V>, Function1<T, V> {
  }
}
