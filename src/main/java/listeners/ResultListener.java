/*
 * Data arrives as a plain Object; an error carries a string code, a message and the throwable.
 */
package listeners;

/** Takes a task's data or its error. */
public interface ResultListener {
    void onData(Object data);

    void onError(String code, String message, Throwable error);
}
