/*
 * Both counters are static, so every surface in the process shares them. lock, closed, useCount
 * and the termination future belong to each instance, and the future starts unresolved.
 */
package camera;

import android.util.Log;
import futures.PendingFuture;
import java.util.concurrent.atomic.AtomicInteger;

/** A surface that is counted while it lives and resolves its termination future when it ends. */
public class DeferrableSurface {
    public static final AtomicInteger liveCount = new AtomicInteger();
    public static final AtomicInteger totalCount = new AtomicInteger();
    public final PendingFuture terminationFuture = new PendingFuture();
    public final Object lock = new Object();
    public boolean closed;
    public int useCount;

    /**
     * Writes one debug line under the tag DeferrableSurface. For example, logCounts(1, 3, "x")
     * logs "x[total_surfaces=3, used_surfaces=1]", so the live count is printed second.
     */
    public void logCounts(int live, int total, String message) {
        Log.d("DeferrableSurface", message + "[total_surfaces=" + total + ", used_surfaces=" + live + "]");
    }
}
