/*
 * Being a Runnable, it can be handed to the core's executor. Running it wraps the stored value and
 * kind into a new Snapshot.
 */
package capture;

import imaging.Snapshot;

/** Hands the core's callback a snapshot of what was captured (kind 0 an ImageProxy, 1 a Bitmap). */
public class ImageCapturedTask implements Runnable {
    private final CaptureCore core;
    private final Object value;
    private final int kind;

    public ImageCapturedTask(CaptureCore core, Object value, int kind) {
        this.core = core;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        // core.callback is read when the task runs, not when it is built, so a callback swapped in
        // between is the one called.
        core.callback.onSnapshot(new Snapshot(value, kind));
    }
}
