/*
 * A single boolean query, so a lambda can act as a rule.
 */
package connections;

/** Tells whether a connection's state is still in force. */
public interface ConnectionRule {
    boolean isActive();
}
