package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

/** An observable value: d() reads it, e() adds an observer, and setValue tells the observers. */
public class y_2 {
    private final List<z_2> observers = new ArrayList<>();
    private Object value;

    public Object d() {
        return value;
    }

    public void e(z_2 observer) {
        observers.add(observer);
    }

    public void setValue(Object value) {
        this.value = value;
        for (z_2 observer : new ArrayList<>(observers)) {
            observer.onChanged(value);
        }
    }
}
