/*
 * Callable interface with no parameters returning R, used with call syntax.
 */
package functions

interface Function0<out R> : Function<R> {

    operator fun invoke(): R
}
