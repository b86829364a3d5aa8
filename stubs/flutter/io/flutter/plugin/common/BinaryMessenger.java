// Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger). In the real app the
// Dart side sends encoded messages; here send() plays the Dart side's part with a decoded call.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets the handler of a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a method call to a channel, as the Dart side does; the reply comes to {@code reply}. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
