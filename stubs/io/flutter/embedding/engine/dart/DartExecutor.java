// Stand-in for Flutter's DartExecutor: the messenger keeps each channel's handler by name, and
// the methods below let a host (the example or a test) play the Dart side of a channel.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        ((MethodChannel.MethodCallHandler) handler(channel)).onMethodCall(new MethodCall(method, arguments), result);
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handler(channel)).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handler(channel)).onCancel(arguments);
    }

    private Object handler(String channel) {
        Object handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No handler on channel " + channel);
        }
        return handler;
    }
}
