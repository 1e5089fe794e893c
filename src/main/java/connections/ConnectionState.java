/*
 * The id is fixed at construction and serves as the key in ConnectionRegistry.byId; callback and
 * ref stay mutable.
 */
package connections;

import refs.Ref;

/** A connection's state: its id, what runs when it is entered, and a ref to its rule. */
public class ConnectionState {
    public Runnable callback;
    public Ref ref;
    private final Object id;

    public ConnectionState(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
