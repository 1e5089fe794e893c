package support;

import androidx.lifecycle.z_2;

/** Sets a source's values on its owner. */
public class SourceWrapper implements z_2 {
    private final LiveDataOwner owner;

    public SourceWrapper(int kind, LiveDataOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(Object value) {
        owner.setValue(value);
    }
}
