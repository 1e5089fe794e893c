package camera;

import androidx.lifecycle.z_2;
import java.util.ArrayList;
import java.util.List;

/** A host's state data; it keeps the observers attached to it. */
public class StateData {
    public final List<Object> observers = new ArrayList<>();

    public void attachObserver(LifecycleObserver observer) {
        observers.add(observer);
    }

    public void applyObserver(z_2 observer) {
        observers.add(observer);
    }
}
