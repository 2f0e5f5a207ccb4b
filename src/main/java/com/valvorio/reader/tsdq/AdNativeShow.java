/*
 * Keeps a queue of pre-rendered express native ads from the TT ad SDK and shows them one at a time
 * in a centered overlay added to the host activity. Loading is asynchronous. requestMoreAd asks
 * the SDK for ads and renders each one that loads. Only a successful render puts the ad's view
 * into adAndView and three entries into adList. showNativeAd pops the head entry into the
 * container and tops up the queue, while hide clears the overlay and destroys the shown ad once no
 * queued entry refers to it.
 */
package com.valvorio.reader.tsdq;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AdNativeShow {

    private static boolean debug = true;
    private static final String tag = "AdNativeShow";

    /**
     * Root of the inflated overlay; it starts hidden and is made visible only while an ad is
     * shown.
     */
    private final ViewGroup adViewRoot;
    private final FrameLayout mExpressContainer;
    private int snWidthInPixels;
    private int snHeightInPixels;
    private float density;
    private TTAdNative mTTAdNative;

    /**
     * Ad currently in the container, or null after hide; hide uses it to decide whether to
     * destroy.
     */
    private TTNativeExpressAd lastShowAd;
    /**
     * Queue of ads ready to show; the same ad appears once per remaining show, so duplicates are
     * expected and the size counts shows, not distinct ads.
     */
    private final List<TTNativeExpressAd> adList = Collections.synchronizedList(new ArrayList<TTNativeExpressAd>());
    /**
     * Rendered view for each queued ad; an entry is dropped when the ad's last queued copy is
     * taken.
     */
    private final HashMap<TTNativeExpressAd, View> adAndView = new HashMap<>();


    public AdNativeShow(Activity activity) {
        // Inflated without a parent; addContentView below attaches it to the window, full width
        // and centered.
        adViewRoot = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.center_ad_container, null);
        adViewRoot.setVisibility(View.GONE);
        mExpressContainer = adViewRoot.findViewById(R.id.ad_container);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        activity.addContentView(adViewRoot, layoutParams);

        // Screen size and density are read once here, and getAdSlot converts them to dp for every
        // later request, so a later rotation does not change the requested size.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        snWidthInPixels = dm.widthPixels;
        snHeightInPixels = dm.heightPixels;
        density = dm.density;
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());

        // Starts filling the queue right away with a fixed code id, so an ad may be ready before
        // the first showNativeAd call.
        requestMoreAd("YOUR_AD_CODE_ID");
    }

    public void showNativeAd(String adCode) {
        if (!adList.isEmpty()) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.CENTER;
            // Takes the head entry; other copies of the same ad stay queued for later shows.
            TTNativeExpressAd ad = adList.remove(0);
            mExpressContainer.removeAllViews();
            View adView = adAndView.get(ad);
            mExpressContainer.addView(adView, layoutParams);
            adViewRoot.setVisibility(View.VISIBLE);
            lastShowAd = ad;
            // The view mapping is kept while copies remain, because later shows look it up.
            // Example: with ad A queued three times, the first two shows leave the mapping and the
            // third removes it.
            if (!adList.contains(ad)) {
                adAndView.remove(ad);
            }
        }
        // The refill threshold counts queue entries. Example: one rendered ad left with two shows
        // gives size 2, which is below 4, so another batch of up to three ads is requested with
        // this call's adCode. This also runs when the queue was empty, so a call with nothing to
        // show still starts loading.
        if (adList.size() < 4) {
            requestMoreAd(adCode);
        }
    }

    private void requestMoreAd(String adCode) {
        mTTAdNative.loadNativeExpressAd(getAdSlot(adCode), new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                log("load ad error: " + s + ", " + i);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                for (int i = 0; i < list.size(); i++) {
                    TTNativeExpressAd ad = list.get(i);
                    bindLsn(ad);
                    ad.render();
                }
                log("load ad: " + list.size());
            }
        });
    }

    public void hide() {
        mExpressContainer.removeAllViews();
        adViewRoot.setVisibility(View.GONE);
        // An ad that still has queued copies is left alive; only one with no queued copies is
        // destroyed.
        if (lastShowAd != null && !adList.contains(lastShowAd)) {
            lastShowAd.destroy();
            log("destroy ad: " + lastShowAd.hashCode());
        }
        lastShowAd = null;
    }

    private void bindLsn(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new AdInteractionLsn(ad));
        // The download listener is attached only for interaction type 4; other ads get just the
        // interaction listener.
        if (ad.getInteractionType() == 4) {
            ad.setDownloadListener(lsnDownload);
        }
    }

    private AdSlot getAdSlot(String adCode) {
        // The requested size is in dp: 90% of screen width by 30% of screen height. Example:
        // 1080x2340 px at density 3.0 gives 0.9*1080/3 = 324 by 0.3*2340/3 = 234.
        int width = (int) (0.9F * snWidthInPixels / density);
        int height = (int) (0.3F * snHeightInPixels / density);
        log("request ad: " + width + " x " + height);
        return new AdSlot.Builder()
                .setCodeId(adCode) //广告位id
                .setSupportDeepLink(true)
                .setAdCount(3) //请求广告数量
                .setExpressViewAcceptedSize(width, height) //期望模板广告view的size,单位dp
                .setImageAcceptedSize(width, height)
                .build();
    }

    private static void log(String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }


    /**
     * One listener is shared by every ad bound here, so its flag spans them all. The
     * active-download message is logged only for the first active callback this instance receives.
     */
    private final TTAppDownloadListener lsnDownload = new TTAppDownloadListener() {
        private boolean mHasShowDownloadActive = false;

        @Override
        public void onIdle() {
            log("点击开始下载");
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!mHasShowDownloadActive) {
                mHasShowDownloadActive = true;
                log("下载中，点击暂停");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            log("下载暂停，点击继续");
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            log("下载失败，点击重新下载");
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            log("安装完成，点击图片打开");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            log("点击安装");
        }
    };


    /**
     * Per-ad listener holding the ad it was bound to, so render callbacks can key the view and
     * queue entries by that ad.
     */
    private class AdInteractionLsn implements TTNativeExpressAd.ExpressAdInteractionListener {

        private TTNativeExpressAd ad;

        private AdInteractionLsn(TTNativeExpressAd ad) {
            this.ad = ad;
        }

        @Override
        public void onRenderSuccess(View view, float width, float height) {
            // 渲染成功后加入待展示队列，每条广告可展示三次
            log("渲染成功:" + width + "x" + height);
            // The view is stored before queuing, so any entry showNativeAd takes has a view to
            // add.
            adAndView.put(ad, view);
            adList.add(ad);
            adList.add(ad);
            adList.add(ad);
        }

        @Override
        public void onAdClicked(View view, int type) {
            log("广告被点击");
        }

        @Override
        public void onAdShow(View view, int type) {
            log("广告展示");
        }

        @Override
        public void onRenderFail(View view, String msg, int code) {
            log("render fail: " + msg + "," + code);
        }
    }

}
