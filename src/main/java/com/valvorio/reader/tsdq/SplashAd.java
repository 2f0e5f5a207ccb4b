/*
 * Builds a splash-ad request sized to the full screen, loads the ad with a three-second limit, and
 * shows the returned view inside a full-screen dialog. After loadAd, the load listener creates the
 * shared dialogContainer. The interaction and download listeners then read that dialog to make it
 * cancelable or to dismiss it, and they report clicks, shows, skips, time-outs and download or
 * install stages through UmengStatistic. Until an ad has loaded, dialogContainer is null, so most
 * handlers that touch it check for null first.
 */
package com.valvorio.reader.tsdq;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.valvorio.reader.tsdq.dialog.FullScreenDialog;
import com.valvorio.reader.tsdq.statistic.UmengStatistic;

/**
 * 开屏广告
 */
public class SplashAd {

    private static final String TAG = "SplashAd";
    private final Context context;

    private final AdSlot adSlot;

    private FullScreenDialog dialogContainer;

    public SplashAd(Context context) {
        this.context = context;
        // The placement code comes from the string resource ad_splash_code, so it can change
        // without editing this class.
        String codeId = context.getResources().getString(R.string.ad_splash_code);

        // The accepted image size is the raw pixel size of the display. For example, a 1080x2340
        // screen asks for a 1080x2340 creative.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Log.d(TAG, "screen size: " + width + "x" + height);

        // The slot is built once here and reused by every loadAd call.
        adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height)
                .build();
    }


    public void loadAd() {
        // A fresh TTAdNative is obtained from the SDK's ad manager on each load, bound to this
        // context.
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        // The result arrives later on loadLsn. AD_TIME_OUT is passed as the load limit, in
        // milliseconds.
        adNative.loadSplashAd(adSlot, loadLsn, AD_TIME_OUT);
    }

    //超时时间
    private static final int AD_TIME_OUT = 3000;

    private final TTAdNative.SplashAdListener loadLsn = new TTAdNative.SplashAdListener() {
        @Override
        public void onError(int i, String s) {
            // Errors and timeouts only log; no dialog is created, so dialogContainer keeps
            // whatever value it had.
            Log.d(TAG, "load splash error: " + s);
        }

        @Override
        public void onTimeout() {
            Log.d(TAG, "load splash timeout");
        }

        @Override
        public void onSplashAdLoad(TTSplashAd ad) {
            Log.d(TAG, "splash add success");
            // A null ad ends the callback before any dialog exists or any listener is attached.
            if (ad == null) {
                return;
            }
            View view = ad.getSplashView();

            //will show dialog to display the splash
            dialogContainer = new FullScreenDialog(context);
            // Each successful load replaces dialogContainer with a new dialog, and the listeners
            // below act on whichever dialog is newest.
            dialogContainer.setContent(view);
            dialogContainer.show();

            // The interaction listener is attached only after dialogContainer is assigned, so its
            // callbacks find the dialog set.
            ad.setSplashInteractionListener(interactionListener);
            // interaction type 4: the ad downloads an app
            if (ad.getInteractionType() == 4) {
                ad.setDownloadListener(ttAppDownloadListener);
            }
        }
    };

    private final TTSplashAd.AdInteractionListener interactionListener = new TTSplashAd.AdInteractionListener() {
        @Override
        public void onAdClicked(View view, int i) {
            Log.d(TAG, "onAdClicked");
            // A click makes the dialog cancelable by the back key but leaves it on screen.
            dialogContainer.setCancelable(true);

            UmengStatistic.reportAdResult(context, "click");
        }

        @Override
        public void onAdShow(View view, int i) {
            UmengStatistic.reportAdShow(context);
        }

        @Override
        public void onAdSkip() {
            Log.d(TAG, "onAdSkip");
            // Skipping dismisses the dialog at once and then reports the skip.
            if (dialogContainer != null) {
                dialogContainer.dismiss();
            }

            UmengStatistic.reportAdResult(context, "skip");
        }

        @Override
        public void onAdTimeOver() {
            Log.d(TAG, "onAdTimeOver");
            if (dialogContainer != null) {
                // When the countdown ends, the dialog is made cancelable and then dismissed.
                dialogContainer.setCancelable(true);
                dialogContainer.dismiss();
            }


            UmengStatistic.reportAdResult(context, "timeOver");
        }
    };

    private final TTAppDownloadListener ttAppDownloadListener = new TTAppDownloadListener() {
        boolean hasShow = false;

        @Override
        public void onIdle() {
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d(TAG, "start download");
            if (!hasShow) {
                hasShow = true;
            }
            // Once a download is running, the dialog becomes cancelable; the isShowing check keeps
            // a dismissed dialog untouched.
            if (dialogContainer != null && dialogContainer.isShowing()) {
                dialogContainer.setCancelable(true);
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d(TAG, "pause download");
            // A pause is only reported, tagged with the app name, and the dialog is left as it is.
            UmengStatistic.reportAdInstall(context, "downloadPause", appName);
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d(TAG, "download fail");
            UmengStatistic.reportAdInstall(context, "downloadFail", appName);

            // Failure, finish and install all report their stage and then free the dialog to be
            // cancelled in the same way.
            if (dialogContainer != null && dialogContainer.isShowing()) {
                dialogContainer.setCancelable(true);
            }
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            Log.d(TAG, "download finished");
            UmengStatistic.reportAdInstall(context, "downloadFinish", appName);

            if (dialogContainer != null && dialogContainer.isShowing()) {
                dialogContainer.setCancelable(true);
            }
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            Log.d(TAG, "install " + appName + " success, " + fileName);
            UmengStatistic.reportAdInstall(context, "installSuccess", appName);

            if (dialogContainer != null && dialogContainer.isShowing()) {
                dialogContainer.setCancelable(true);
            }
        }
    };

}
