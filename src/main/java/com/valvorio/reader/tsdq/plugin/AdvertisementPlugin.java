/*
 * Bridges a Flutter method channel to native ads. Registration creates one channel under the
 * plugin name and one instance that handles its calls. For "showRewardVideo", it builds an
 * AdRewardVideo from the call arguments and replies with the verify flag once the reward flow
 * ends. For "centerAd", it shows or hides a native ad through a single AdNativeShow made at
 * construction, posting that work to the main looper. A marker key in the registry stops repeated
 * registration from attaching a second handler.
 */
package com.valvorio.reader.tsdq.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.valvorio.reader.tsdq.AdNativeShow;
import com.valvorio.reader.tsdq.AdRewardVideo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class AdvertisementPlugin implements MethodChannel.MethodCallHandler {

    private static final String tag = "AdvertisementPlugin";

    private static final String pluginName = "com.valvorio.reader.tsdq/advertisement";

    private final MethodChannel channel;
    private final Activity activity;

    private AdNativeShow adNativeShow;

    private final Handler mainHandler;

    public static void registerWith(PluginRegistry registry) {
        // If the marker key is already present, registration stops here and the existing channel
        // handler stays.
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

        // The registrar's activity becomes the host for both reward videos and native ads.
        AdvertisementPlugin instance = new AdvertisementPlugin(channel, registrar.activity());
        channel.setMethodCallHandler(instance);
    }

    private static boolean alreadyRegisteredWith(PluginRegistry registry) {
        final String key = AdvertisementPlugin.class.getCanonicalName();
        if (registry.hasPlugin(key)) {
            return true;
        }
        // Claiming a registrar under the class name records the marker, so the next hasPlugin
        // check returns true.
        registry.registrarFor(key);
        return false;
    }

    private AdvertisementPlugin(MethodChannel channel, Activity activity) {
        this.channel = channel;
        this.activity = activity;
        // One AdNativeShow lives as long as the plugin and serves every show and hide call.
        this.adNativeShow = new AdNativeShow(activity);

        mainHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        // 获取方法和参数
        HashMap<String, Object> params = (HashMap<String, Object>) call.arguments;

        String method = call.method;
        if ("showRewardVideo".equals(method)) {
            String codeId = (String) params.get("codeId");
            String rewardName = (String) params.get("rewardName");
            // rewardAmount must be present as an Integer, because unboxing a missing value throws
            // NullPointerException.
            int rewardAmount = (Integer) params.get("rewardAmount");
            String userId = (String) params.get("userId");
            String extra = (String) params.get("extra");
            AdRewardVideo adRewardVideo = new AdRewardVideo(codeId, rewardName, rewardAmount, userId, extra);
            adRewardVideo.show(activity, new AdRewardVideo.ShowCallback() {
                @Override
                public void onRewardEnd(boolean isVerify) {
                    // The reply is sent only from this callback, so the Dart side waits until the
                    // reward flow ends.
                    result.success(isVerify);
                }
            });
            return;
        }

        if ("centerAd".equals(method)) {
            if (adNativeShow == null) {
                return;
            }

            String action = (String) params.get("action");

            if ("show".equals(action)) {
                final String codeId = (String) params.get("codeId");
                // Show and hide run later on the main looper in posting order, so a hide sent
                // after a show runs after it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adNativeShow.showNativeAd(codeId);
                    }
                });
            } else if ("hide".equals(action)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adNativeShow.hide();
                    }
                });
            }
            // Any other action reaches this return with nothing posted.
            return;
        }
    }
}
