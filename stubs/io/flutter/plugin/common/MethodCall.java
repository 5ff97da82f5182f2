package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter embedding, the host that loads the plugin: no registry serves it.
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
