// Stand-in for the registrant that Flutter's tool writes from the Dart project's plugin list,
// which is not in this repository: it registers no plugin.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {

    public static void registerWith(PluginRegistry registry) {
    }
}
