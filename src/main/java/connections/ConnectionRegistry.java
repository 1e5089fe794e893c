/*
 * Connections live in two HashSets and a HashMap keyed by state id. update only runs the
 * connection's onUpdate, and a null onUpdate throws NullPointerException.
 */
package connections;

import java.util.HashMap;
import java.util.HashSet;

/** The active and pending connections, and the connections by state id. */
public class ConnectionRegistry {
    public final HashSet<Connection> active = new HashSet<>();
    public final HashSet<Connection> pending = new HashSet<>();
    public final HashMap<Object, Connection> byId = new HashMap<>();

    public void update(Connection connection) {
        connection.onUpdate.run();
    }
}
