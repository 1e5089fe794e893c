/*
 * The state is captured at construction, so the listener gets that value even if the processor's
 * state changes before run.
 */
package media;

/** Tells a processor's listener its new state. */
public class Update implements Runnable {
    private final Processor processor;
    private final Object state;

    public Update(Processor processor, Object state, int kind) {
        this.processor = processor;
        this.state = state;
    }

    @Override
    public void run() {
        processor.listener.accept(state);
    }
}
