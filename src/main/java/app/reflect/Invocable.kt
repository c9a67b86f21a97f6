/*
 * A named object that can be called with any arguments and returns an R.
 */
package app.reflect

interface Invocable<out R> {
  val name: String
  fun invoke(vararg args: Any?): R
}
