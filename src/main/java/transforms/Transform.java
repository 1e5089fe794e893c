/*
 * A single-method interface, so a lambda can map the old state to the new one.
 */
package transforms;

/** Makes a new state from the current one. */
public interface Transform {
    Object apply(Object state);
}
