/*
 * Both attach methods append to one list, so observers of either kind keep their arrival order,
 * and an observer added twice is stored twice.
 */
package camera;

import androidx.lifecycle.Observer;
import java.util.ArrayList;
import java.util.List;

/** A host's state data; it keeps the observers attached to it. */
public class StateData {
    public final List<Object> observers = new ArrayList<>();

    public void attachObserver(LifecycleObserver observer) {
        observers.add(observer);
    }

    public void applyObserver(Observer<?> observer) {
        observers.add(observer);
    }
}
