/*
 * Single object that forwards each IntEvent unchanged to default's post.
 */
package event

object EventPoster {
    fun post(event: IntEvent) { default.post(event) }
}
