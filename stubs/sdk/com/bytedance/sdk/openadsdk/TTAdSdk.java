// Stand-in for the Pangle ad SDK (an ad service not available here): it fills every request, on the main thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {

    private static final TTAdManager manager = new TTAdManager();

    public static TTAdManager getAdManager() {
        return manager;
    }

    /**
     * Only logs here.
     */
    public static void init(Context context, TTAdConfig config) {
        android.util.Log.d("TTAdSdk", "init " + config.appId + " " + config.appName);
    }
}
