/*
 * A sink is handed over on attach; detach takes no arguments.
 */
package events

/** Told when the Dart side starts and stops listening for push events. */
interface PushRuntimeListener {
    fun attachEventSink(sink: EventSink)

    fun detachEventSink()
}
