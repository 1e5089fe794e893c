/*
 * A fun interface, so a lambda taking a string-keyed map can act as the sink.
 */
package events

/** Takes the push events that reach the Dart side. */
fun interface EventSink {
    fun send(event: Map<String, Any?>)
}
