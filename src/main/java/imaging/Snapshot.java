/*
 * An immutable pair; the value is stored as given, with no check that it matches the kind.
 */
package imaging;

/** What was captured, with its kind: 0 an ImageProxy, 1 a Bitmap. */
public class Snapshot {
    public final Object value;
    public final int kind;

    public Snapshot(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }
}
