package androidx.lifecycle;

/** Observes a source and passes its values to b. */
public class x_2 implements z_2 {
    public final z_2 b;

    public x_2(y_2 source, z_2 observer) {
        this.b = observer;
    }

    @Override
    public void onChanged(Object value) {
        b.onChanged(value);
    }
}
