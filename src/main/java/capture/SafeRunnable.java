/*
 * A single no-argument action, usable as a lambda; it declares no checked exceptions.
 */
package capture;

/** A task that is run once. */
public interface SafeRunnable {
    void run();
}
