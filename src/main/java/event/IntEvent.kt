/*
 * Event that carries only an integer code and is posted through EventPoster.
 */
package event

class IntEvent(val code: Int)
