/*
 * main and launch share nothing but the launch.link system property. launch starts the activity
 * with that link, then acts as a client of the engine's messenger.
 */
package online.fenlerix.vmechte;

import android.content.Intent;
import android.net.Uri;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric (Android's host here) with the link given on
 * the command line, then plays the Dart side: it listens for push events and asks for the launch
 * payload, printing what comes back. Robolectric runs only under its JUnit runner, so main() uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    public static void main(String[] args) {
        // JUnit calls test methods with no arguments, so the link reaches launch through a system
        // property. With no argument the property is set to an empty string.
        System.setProperty("launch.link", args.length > 0 ? args[0] : "");
        // Request.method runs only the launch test, and the Result gathers failures rather than
        // throwing them.
        Result result = new JUnitCore().run(Request.method(LaunchExample.class, "launch"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit status is 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("launch.link")));
        // setup() takes the activity through create, start and resume with the intent, so the
        // Flutter engine already exists when it is read below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen(MainActivity.pushEventsPath, null, event -> System.out.println("push event: " + event));
        // Each of the three outcomes only prints, so an error reply does not fail the test.
        messenger.invokeMethod(MainActivity.pushRuntimePath, new MethodCall("consumeLaunchPushPayload", null),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object payload) {
                        System.out.println("launch payload: " + payload);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println("error: " + errorCode + " " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println("not implemented");
                    }
                });
    }
}
