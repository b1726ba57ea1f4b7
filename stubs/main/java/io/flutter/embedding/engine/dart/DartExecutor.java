// Stand-in of the Flutter embedding's DartExecutor: the Flutter engine cannot be had on this host,
// so no Dart program runs. It routes method-channel calls between the app's handlers and whatever
// plays the Dart side (setDartHandler), delivering each call in the caller's thread.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    /** The app's handler for calls from Dart on channel; null removes it. */
    public void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler != null) {
            platformHandlers.put(channel, handler);
        } else {
            platformHandlers.remove(channel);
        }
    }

    /** The Dart side's handler for calls from the app on channel; null removes it. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler != null) {
            dartHandlers.put(channel, handler);
        } else {
            dartHandlers.remove(channel);
        }
    }

    /** Delivers an app call to Dart; with nothing listening on channel it is not implemented. */
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(dartHandlers.get(channel), call, result);
    }

    /** Delivers a Dart call to the app's handler, as the engine does for a Dart invokeMethod. */
    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(platformHandlers.get(channel), call, result);
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
