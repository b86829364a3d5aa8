// Stand-in for Flutter's embedding (io.flutter.plugin.common.MethodCall): a method name and its
// arguments, a map when the method takes named ones.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when the arguments are not a map or lack it. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter throws ClassCastException for arguments neither null, Map nor JSONObject.
        return arguments instanceof Map ? (T) ((Map<String, ?>) arguments).get(key) : null;
    }
}
