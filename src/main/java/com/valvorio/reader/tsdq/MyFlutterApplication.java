/*
 * Initializes Umeng analytics and the TT ad SDK once at application start, before any activity
 * uses them.
 */
package com.valvorio.reader.tsdq;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.app.FlutterApplication;

public class MyFlutterApplication extends FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // 友盟初始化
        UMConfigure.setLogEnabled(false);
        UMConfigure.init(this, null, null, UMConfigure.DEVICE_TYPE_PHONE, null);
        // In manual mode, page events come only from explicit calls, such as those made around
        // MainActivity's resume and pause.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);

        // 广告初始化
        String appId = getResources().getString(R.string.ad_appid);
        String appName = getResources().getString(R.string.app_name);
        TTAdManager adManager = TTAdSdk.getAdManager();
        // Asks for ad permissions before init; the SDK is configured only here, and the ad classes
        // later reach it through TTAdSdk.getAdManager.
        adManager.requestPermissionIfNecessary(this);
        TTAdConfig adConfig = new TTAdConfig.Builder()
                .appId(appId)
                .useTextureView(false) // 不使用TextureView
                .appName(appName)
                .titleBarTheme(-1) //落地页主题
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .debug(false) //关闭调试日志
                .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                .supportMultiProcess(false) //是否支持多进程
                .build();
        TTAdSdk.init(this, adConfig);
    }

}
