// Stand-in for Flutter embedding v1's PluginRegistry (the Flutter engine is a host program not available here).
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {

    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String pluginKey);

    /**
     * Only two of Flutter's methods.
     */
    interface Registrar {

        BinaryMessenger messenger();

        Activity activity();
    }
}
