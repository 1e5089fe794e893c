/*
 * Compares the current thread's looper with the main looper. A thread with no looper gets null, so
 * it fails the check too.
 */
package threads;

import android.os.Looper;

/** Thread checks. */
public final class ThreadChecks {
    private ThreadChecks() {}

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }
}
