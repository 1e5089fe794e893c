/*
 * networkType is volatile, so a value written on the executor's thread is seen by readers on other
 * threads.
 */
package media;

import java.util.concurrent.Executor;

/** Keeps the network type last found, and the executor its checks run on. */
public class Monitor {
    public Executor executor;
    public volatile int networkType;

    public void setNetworkType(int type) {
        networkType = type;
    }
}
