package camera;

import androidx.lifecycle.z_2;

/** Passes values on to its target. */
public class ObserverWrapper implements z_2 {
    private final z_2 target;

    public ObserverWrapper(int kind, z_2 target) {
        this.target = target;
    }

    @Override
    public void onChanged(Object value) {
        target.onChanged(value);
    }
}
