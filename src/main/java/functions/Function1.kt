/*
 * Callable interface of one parameter, contravariant in P1 and covariant in R.
 */
package functions

interface Function1<in P1, out R> : Function<R> {

    operator fun invoke(p1: P1): R
}
