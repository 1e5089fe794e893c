/*
 * Delegates every onChanged call to the target it was built with, passing the value through
 * unchanged and synchronously.
 */
package camera;

import androidx.lifecycle.Observer;

/** Passes values on to its target. */
public class ObserverWrapper implements Observer<Object> {
    private final Observer<Object> target;

    public ObserverWrapper(int kind, Observer<Object> target) {
        this.target = target;
    }

    @Override
    public void onChanged(Object value) {
        target.onChanged(value);
    }
}
