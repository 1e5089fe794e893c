/*
 * Relays every value it receives, unchanged and in the same call, to the observer given at
 * construction, which cannot be replaced afterwards.
 */
package androidx.lifecycle;

/** Observes a source and passes its values to observer. */
public class MediatorSource implements Observer<Object> {
    public final Observer<Object> observer;

    public MediatorSource(LiveData<?> source, Observer<Object> observer) {
        this.observer = observer;
    }

    @Override
    public void onChanged(Object value) {
        observer.onChanged(value);
    }
}
