/*
 * complete() only sets closed and can be called repeatedly; future and core are plain fields
 * filled by the creator.
 */
package capture;

import futures.Completer;

/** One capture in flight; once closed, no later result is delivered for it. */
public class CaptureRequest {
    public boolean closed;
    public Completer future;
    public CaptureCore core;

    public void complete() {
        closed = true;
    }
}
