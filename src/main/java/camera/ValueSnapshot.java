/*
 * A mutable wrapper whose value field is null until set.
 */
package camera;

/** A published value, as it was when it was taken. */
public class ValueSnapshot {
    public Object value;
}
