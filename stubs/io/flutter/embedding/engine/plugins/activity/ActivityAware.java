package io.flutter.embedding.engine.plugins.activity;

/**
 * Stand-in for the Flutter embedding, the host that loads the plugin: no registry serves it.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
