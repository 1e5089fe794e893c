/*
 * A mutable slot for one object of any type, null until assigned.
 */
package app.tasks;

/** Holds one value. */
public class Holder {
    public Object value;
}
