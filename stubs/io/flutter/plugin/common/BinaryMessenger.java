// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served by any registry):
// channels register their handler under their name; no bytes are encoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
