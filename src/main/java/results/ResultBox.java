/*
 * One mutable value field, null until set; ValueHolder keeps one.
 */
package results;

/** Boxes one result. */
public class ResultBox {
    public Object value;
}
