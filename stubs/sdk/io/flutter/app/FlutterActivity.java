// Stand-in for Flutter embedding v1's FlutterActivity (the Flutter engine is a host program not available here):
// it shows a FlutterView, where the Dart side meets the app, and is the registry of the app's plugins.
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

import java.util.HashSet;
import java.util.Set;

public class FlutterActivity extends Activity implements PluginRegistry {

    private final Set<String> plugins = new HashSet<>();
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FlutterView(this);
        setContentView(flutterView);
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        // A key used twice is accepted here, while Flutter's v1 registry throws
        // IllegalStateException.
        plugins.add(pluginKey);
        return new Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return flutterView;
            }

            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }
        };
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        return plugins.contains(pluginKey);
    }
}
