/*
 * Loads and plays one reward video per show call through the TT ad SDK and reports the outcome to
 * the caller's ShowCallback. Each show builds an AdSlot from the constructor's reward settings and
 * the screen size, and creates a fresh TTAdNative. When the ad loads, an OnRewardInteraction
 * listener is attached and the video plays at once. The callback receives true only when the SDK's
 * verify result is true; load errors, video errors and skips report false. Every use of the
 * callback is null-checked, so callback may be null.
 */
package com.valvorio.reader.tsdq;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public class AdRewardVideo {

    private static boolean debug = true;
    private static final String tag = "AdRewardVideo";

    private final String codeId;
    private final String rewardName;
    private final int rewardAmount;
    private final String userId;
    private final String extra; // 透传参数

    public AdRewardVideo(String codeId, String rewardName, int rewardAmount, String userId, String extra) {
        this.codeId = codeId;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
        // Null user id and extra become empty strings, so the slot builder always gets non-null
        // values.
        this.userId = userId == null ? "" : userId;
        this.extra = extra != null ? extra : "";
    }

    public void show(final Activity activity, final ShowCallback callback) {
        AdSlot adSlot = getAdSlot(activity);
        TTAdManager adMgr = TTAdSdk.getAdManager();
        // A new TTAdNative is created on each call; nothing from an earlier show is reused.
        TTAdNative adNative = adMgr.createAdNative(activity);
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                log("rewardVideoAd error:" + message);
                // A load failure ends the flow with false, since no ad and no listener exist to
                // report later.
                if (callback != null) {
                    callback.onRewardEnd(false);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                log("rewardVideoAd loaded");
                ad.setShowDownLoadBar(false);
                ad.setRewardAdInteractionListener(new OnRewardInteraction(callback));
                ad.setDownloadListener(mTTAppDownloadListener);
                // Playback starts as soon as the ad loads, not after onRewardVideoCached.
                ad.showRewardVideoAd(activity);
            }

            @Override
            public void onRewardVideoCached() {
                log("rewardVideoAd cached");
            }
        });
    }

    private AdSlot getAdSlot(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The image size is the full screen in pixels, read from the given context on each call.
        int snWidthInPixels = dm.widthPixels;
        int snHeightInPixels = dm.heightPixels;
        return new AdSlot.Builder()
                .setCodeId(codeId) // 广告位id
                .setSupportDeepLink(true)
                .setAdCount(2) // 请求广告数量
                .setImageAcceptedSize(snWidthInPixels, snHeightInPixels)
                .setRewardName(rewardName) // 奖励的名称
                .setRewardAmount(rewardAmount) // 奖励的数量
                .setUserID(userId) // 用户id
                .setOrientation(1) // 期望视频的播放方向
                .setMediaExtra(extra) // 奖励的透传参数
                .build();
    }

    private static void log(String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }


    /**
     * Every method is empty, so the listener gives download events a receiver but progress is
     * ignored.
     */
    private final TTAppDownloadListener mTTAppDownloadListener = new TTAppDownloadListener() {
        @Override
        public void onIdle() {
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
        }

        @Override
        public void onInstalled(String fileName, String appName) {
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
        }
    };

    /**
     * Static, so it holds only the callback and not the outer instance; it maps SDK playback
     * events onto onRewardEnd.
     */
    private static class OnRewardInteraction implements TTRewardVideoAd.RewardAdInteractionListener {

        private final ShowCallback callback;

        private OnRewardInteraction(ShowCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onAdShow() {
            log("rewardVideoAd show");
        }

        @Override
        public void onAdVideoBarClick() {
            log("rewardVideoAd bar click");
        }

        @Override
        public void onAdClose() {
            // Closing does not call the callback; the caller learns the result only from verify,
            // error or skip.
            log("rewardVideoAd close");
        }

        @Override
        public void onVideoComplete() {
            log("rewardVideoAd complete");
        }

        @Override
        public void onVideoError() {
            log("reward video error.");
            if (callback != null) {
                callback.onRewardEnd(false);
            }
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
            log("verify:" + rewardVerify + " amount:" + rewardAmount + " name:" + rewardName);
            if (callback != null) {
                // The SDK's verify flag is passed through as the result; the amount and name are
                // only logged.
                callback.onRewardEnd(rewardVerify);
            }
        }

        @Override
        public void onSkippedVideo() {
            log("reward video skipped.");
            if (callback != null) {
                callback.onRewardEnd(false);
            }
        }
    }

    public interface ShowCallback {

        void onRewardEnd(boolean isVerify);
    }

}
