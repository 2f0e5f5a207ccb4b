/*
 * Receives analytics events from Flutter over a method channel and passes them to UmengStatistic:
 * book reading, page push and pop, and search words. Registration works like the other plugins: a
 * marker key blocks a second registration, then one instance is set as the handler of a channel
 * named after the plugin. Each handled method turns its arguments into strings, reports them, and
 * replies success with null.
 */
package com.valvorio.reader.tsdq.plugin;

import android.app.Activity;

import com.valvorio.reader.tsdq.statistic.UmengStatistic;
import com.valvorio.reader.tsdq.tts.TextPlayer;

import io.flutter.Log;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class FlutterPartStatistic implements MethodChannel.MethodCallHandler {

    private static final String tag = "FlutterPartStatistic";

    private static final String pluginName = "com.valvorio.reader.tsdq/flutterPart.statistic";

    private final MethodChannel channel;
    private final Activity activity;

    private final HashMap<String, TextPlayer> playerMap = new HashMap<>();

    public static void registerWith(PluginRegistry registry) {
        if (alreadyRegisteredWith(registry)) {
            return;
        }
        // Register real impl here
        PluginRegistry.Registrar registrar = registry.registrarFor(pluginName);

        registerWith(registrar);
    }

    private static void registerWith(final PluginRegistry.Registrar registrar) {

        final MethodChannel channel =
                new MethodChannel(registrar.messenger(), pluginName);

        FlutterPartStatistic instance = new FlutterPartStatistic(channel, registrar.activity());
        channel.setMethodCallHandler(instance);
    }

    private static boolean alreadyRegisteredWith(PluginRegistry registry) {
        // The marker key is the class name, which differs from the channel name, so both are
        // claimed in the registry.
        final String key = FlutterPartStatistic.class.getCanonicalName();
        if (registry.hasPlugin(key)) {
            return true;
        }
        registry.registrarFor(key);
        return false;
    }

    private FlutterPartStatistic(MethodChannel channel, Activity activity) {
        this.channel = channel;
        this.activity = activity;
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        // 获取方法和参数
        HashMap<String, Object> params = (HashMap<String, Object>) call.arguments;

        String method = call.method;
        if ("reportBookReading".equals(method)) {
            // String.valueOf turns a missing key into the text "null" rather than a null
            // reference, so these strings are never null.
            String sourceType = String.valueOf(params.get("sourceType"));
            String sourceName = String.valueOf(params.get("sourceName"));
            String bookId = String.valueOf(params.get("bookId"));
            String bookName = String.valueOf(params.get("name"));

            // chapter stays null when the value is absent or not a whole number. For example, 12
            // parses to 12, while a missing key gives the text "null", which fails to parse and
            // leaves null.
            Integer chapter = null;
            try {
                chapter = Integer.parseInt(String.valueOf(params.get("chapter")));
            } catch (Exception ignored) {
                Log.d(tag, "chapter parse exception");
            }

            UmengStatistic.reportBookReading(activity, sourceType, sourceName, bookId, chapter, bookName);
            // Replying null after reporting completes the Dart call's future.
            result.success(null);
            return;
        }

        if ("pushPage".equals(method)) {
            String pageName = String.valueOf(params.get("pageName"));
            // Boolean.valueOf ignores case, so only the text "true" in any case gives true; a
            // missing key becomes "null" and gives false.
            boolean isL1 = Boolean.valueOf(String.valueOf(params.get("isL1")));
            if (isL1) {
                UmengStatistic.pushL1Page(pageName);
            } else {
                // Pages that are not L1 go through pushPage with false as the second argument.
                UmengStatistic.pushPage(pageName, false);
            }
            result.success(null);
            return;
        }

        if ("popPage".equals(method)) {
            String pageName = String.valueOf(params.get("pageName"));
            // The page name is reported as given, with no check that it matches an earlier push.
            UmengStatistic.popPage(pageName);
            result.success(null);
            return;
        }

        if ("reportSearch".equals(method)) {
            String word = String.valueOf(params.get("word"));
            // The search word is sent as text, so a missing word is reported as "null".
            UmengStatistic.reportSearchWord(activity, word);
            result.success(null);
            return;
        }
    }
}
