/*
 * Each Completer owns one future. set and setException map to complete and completeExceptionally,
 * so only the first call takes effect.
 */
package futures;

/** Resolves its future with a value or an error. */
public class Completer {
    public final PendingFuture result = new PendingFuture();

    public void set(Object value) {
        result.complete(value);
    }

    public void setException(Throwable error) {
        result.completeExceptionally(error);
    }
}
