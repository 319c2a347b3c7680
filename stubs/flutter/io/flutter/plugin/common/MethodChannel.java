// Stand-in for Flutter's MethodChannel (the engine is not served). There is no Dart:
// invokeMethod hands the call to the handler registered under the same channel name on the same
// messenger, which is how a run plays the Dart side.
package io.flutter.plugin.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class MethodChannel {
    private static final Map<BinaryMessenger, Map<String, MethodCallHandler>> HANDLERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        Map<String, MethodCallHandler> handlers = HANDLERS.computeIfAbsent(messenger, key -> new HashMap<>());
        if (handler == null) {
            handlers.remove(name);
        } else {
            handlers.put(name, handler);
        }
    }

    public void invokeMethod(String method, Object arguments, Result result) {
        // The call and its result object reach the handler directly and synchronously, with no
        // codec, unlike Flutter's, which encodes them for Dart.
        MethodCallHandler handler = HANDLERS.getOrDefault(messenger, Map.of()).get(name);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
