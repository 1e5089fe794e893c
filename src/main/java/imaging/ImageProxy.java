/*
 * Declares only close(), so an anonymous object with an empty body satisfies it.
 */
package imaging;

/** A captured image that holds a buffer until it is closed. */
public interface ImageProxy {
    void close();
}
