/*
 * Keeps the given array reference without copying; FileStore writes these bytes.
 */
package output;

/** What is written when a frame is saved. */
public class Options {
    public final byte[] bytes;

    public Options(byte[] bytes) {
        this.bytes = bytes;
    }
}
