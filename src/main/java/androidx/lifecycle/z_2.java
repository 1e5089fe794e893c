package androidx.lifecycle;

/** Observes a y_2. */
public interface z_2 {
    void onChanged(Object value);
}
