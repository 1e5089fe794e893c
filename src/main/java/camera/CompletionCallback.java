/*
 * Two-way callback: onResult for a value, which may be null, and onError for a failure.
 */
package camera;

/** Takes a value, or the error that stopped it. */
public interface CompletionCallback {
    void onResult(Object value);

    void onError(Throwable error);
}
