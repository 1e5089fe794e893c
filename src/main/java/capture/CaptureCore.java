/*
 * Holds an executor and a FileCallback as mutable fields, both null until assigned.
 */
package capture;

import callbacks.FileCallback;
import java.util.concurrent.Executor;

/** Where captures are delivered: the callback, on its executor. */
public class CaptureCore {
    public Executor executor;
    public FileCallback callback;
}
