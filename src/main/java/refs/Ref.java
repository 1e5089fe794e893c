/*
 * A mutable box for one object, null until set.
 */
package refs;

/** Refers to one value. */
public class Ref {
    public Object value;
}
