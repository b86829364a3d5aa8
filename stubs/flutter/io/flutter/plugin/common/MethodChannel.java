// Stand-in for Flutter's embedding (io.flutter.plugin.common.MethodChannel), which no registry
// here serves: only the members the app calls. Calls reach the handler through the channel's
// BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {

    /** The reply to one method call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** Answers the method calls that arrive on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // Passed unwrapped; Flutter wraps it to decode messages and turn thrown exceptions into
        // error replies.
        messenger.setMessageHandler(name, handler);
    }
}
