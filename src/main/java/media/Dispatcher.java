/*
 * post returns at once. The update runs later on the handler's looper, or never if that looper has
 * quit.
 */
package media;

import android.os.Handler;

/** Posts updates to its handler's thread. */
public class Dispatcher {
    public final Handler handler;

    public Dispatcher(Handler handler) {
        this.handler = handler;
    }

    public void post(Update update) {
        handler.post(update);
    }
}
