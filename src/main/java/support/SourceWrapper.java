/*
 * Each observed value is set on the owner with setValue, which LiveData requires to run on the
 * main thread.
 */
package support;

import androidx.lifecycle.Observer;

/** Sets a source's values on its owner. */
public class SourceWrapper implements Observer<Object> {
    private final LiveDataOwner owner;

    public SourceWrapper(int kind, LiveDataOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(Object value) {
        owner.setValue(value);
    }
}
