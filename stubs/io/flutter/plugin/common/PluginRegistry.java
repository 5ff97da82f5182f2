package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter embedding, the host that loads the plugin: no registry serves it.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
