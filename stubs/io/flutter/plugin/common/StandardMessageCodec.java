// Stand-in for Flutter's StandardMessageCodec: arguments pass as Java objects, so it encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
