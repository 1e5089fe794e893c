/*
 * Plain fields with no locking of their own; LockRunnable synchronizes on the manager instance
 * itself before reading wifiLock.
 */
package app.tasks;

import android.net.wifi.WifiManager;
import android.os.PowerManager;
import listeners.ResultListener;

/** The listener that results go to, and the locks that are released for it. */
public class LockManager {
    public ResultListener listener;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
}
