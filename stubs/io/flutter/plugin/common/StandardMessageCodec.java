package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter embedding, the host that loads the plugin: no registry serves it. It encodes
 * nothing.
 */
public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
