/*
 * As a BroadcastReceiver, its onReceive runs on the main thread. The work is moved to the
 * monitor's executor.
 */
package media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import app.tasks.TaskRunner;

/** On a connectivity broadcast, classifies the network for its monitor on the monitor's executor. */
public class NetworkTask extends BroadcastReceiver {
    public final Monitor owner;

    public NetworkTask(int kind, Monitor monitor) {
        this.owner = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passes itself and the received context to a TaskRunner of kind 26; a null executor
        // throws NullPointerException.
        owner.executor.execute(new TaskRunner(26, this, context));
    }
}
