/*
 * Takes the LockManager's own monitor before touching its lock, so it cannot interleave with other
 * code synchronized on the same manager. With stayAwake false or no wifi lock, a run changes
 * nothing.
 */
package media;

import android.net.wifi.WifiManager;
import app.tasks.LockManager;
import java.util.concurrent.atomic.AtomicBoolean;

/** Releases the wifi lock while stay-awake is set. */
public class LockRunnable implements Runnable {
    private final LockManager lockManager;
    private final AtomicBoolean stayAwake;

    public LockRunnable(int kind, LockManager lockManager, AtomicBoolean stayAwake) {
        this.lockManager = lockManager;
        this.stayAwake = stayAwake;
    }

    @Override
    public void run() {
        synchronized (lockManager) {
            // Read again under the manager's lock, as it may have changed since this was started.
            if (stayAwake.get()) {
                WifiManager.WifiLock wifiLock = lockManager.wifiLock;
                if (wifiLock != null) {
                    // Only the wifi lock is released; the manager's wake lock is left as it is.
                    wifiLock.release();
                }
            }
        }
    }
}
