// Stand-in for Flutter's DartExecutor: a BinaryMessenger that routes channels in-process by name,
// and that also plays the Dart side (invokeMethod, listen, cancel), since no Dart runtime is here.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Dart side: calls a method on a channel; the platform side answers through callback. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            // Flutter doesn't throw here; it answers Dart with a missing-plugin error.
            throw new IllegalStateException("No handler on channel " + channel);
        }
        // A handler's exception reaches the caller here, whereas Flutter's channel catches it and
        // replies with an error.
        handler.onMethodCall(new MethodCall(method, arguments), callback);
    }

    /** Dart side: starts listening on an event channel. */
    public void listen(String channel, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on channel " + channel);
        }
        handler.onListen(null, events);
    }

    /** Dart side: stops listening on an event channel. */
    public void cancel(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(null);
        }
    }
}
