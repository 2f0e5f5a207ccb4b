/*
 * Registers the audio-player method channel only after BookPlayService binds. As the
 * ServiceConnection, it casts the received binder to PlayServiceProxy, gives that proxy the new
 * channel, and makes the proxy the channel's call handler, so Dart calls go straight to the
 * service. A marker key stops a reconnect from registering twice, and a disconnect only logs.
 */
package com.valvorio.reader.tsdq.plugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.valvorio.reader.tsdq.service.BookPlayService;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Play binder in dart.ui
 */
public class BookPlayerPlugin implements ServiceConnection {

    private static final String tag = "BookPlayerPlugin";

    private static final String pluginName = "com.valvorio.reader.tsdq/audio.player";

    private final PluginRegistry registry;

    public BookPlayerPlugin(PluginRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder must be a PlayServiceProxy; any other binder makes this cast throw
        // ClassCastException.
        BookPlayService.PlayServiceProxy proxy = (BookPlayService.PlayServiceProxy) binder;
        Log.d(tag, "play service proxy: " + proxy.hashCode());

        registerWith(registry, proxy);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.e(tag, "play service die.");
    }


    /**
     * called once the play service is connected
     */
    private static void registerWith(PluginRegistry registry, BookPlayService.PlayServiceProxy proxy) {
        // After a reconnect the marker already exists, so a new proxy is not attached and the
        // channel keeps its first handler.
        if (alreadyRegisteredWith(registry)) {
            return;
        }
        // Register real impl here
        PluginRegistry.Registrar registrar = registry.registrarFor(pluginName);

        final MethodChannel channel =
                new MethodChannel(registrar.messenger(), pluginName);

        proxy.setMethodChannel(channel);
        channel.setMethodCallHandler(proxy);
    }

    private static boolean alreadyRegisteredWith(PluginRegistry registry) {
        final String key = BookPlayerPlugin.class.getCanonicalName();
        if (registry.hasPlugin(key)) {
            return true;
        }
        registry.registrarFor(key);
        return false;
    }
}
