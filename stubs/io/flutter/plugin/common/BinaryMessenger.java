// Stand-in for Flutter's BinaryMessenger: channels register their handlers here, and the Dart side's
// calls (invoke a method, listen to or cancel an event stream) reach them by channel name. No codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);

    /**
     * Flutter's BinaryMessenger has no invokeMethod; Dart's calls arrive encoded through send.
     */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);

    void listen(String channel, Object arguments, EventChannel.EventSink events);

    void cancel(String channel, Object arguments);
}
