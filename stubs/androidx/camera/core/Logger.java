// Stand-in for CameraX's Logger (androidx.camera:camera-core is not served here): only the call the
// project makes, an error written to android.util.Log.
package androidx.camera.core;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
