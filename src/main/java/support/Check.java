/*
 * The message is the first argument, so it is built even when the condition holds.
 */
package support;

/** Preconditions. */
public final class Check {
    private Check() {}

    public static void checkState(String message, boolean condition) {
        if (!condition) throw new IllegalStateException(message);
    }
}
