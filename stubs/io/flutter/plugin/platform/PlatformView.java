package io.flutter.plugin.platform;

import android.view.View;

/**
 * Stand-in for the Flutter embedding, the host that loads the plugin: no registry serves it.
 */
public interface PlatformView {
    View getView();

    void dispose();
}
