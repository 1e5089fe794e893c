/*
 * Mutable fields, null until set; ConnectionRegistry.update runs onUpdate.
 */
package connections;

/** A connection, its current state, and what runs when it is updated. */
public class Connection {
    public ConnectionState current;
    public Runnable onUpdate;
}
