/*
 * All mutable fields, null until set; state holds the latest value and listener receives it.
 */
package media;

import java.util.function.Consumer;

/** Keeps a state; its updates tell the listener each new state through the dispatcher. */
public class Processor {
    public Object state;
    public Dispatcher dispatcher;
    public Consumer<Object> listener;
}
