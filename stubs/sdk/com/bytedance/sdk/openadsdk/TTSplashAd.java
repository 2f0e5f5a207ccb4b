// Stand-in for the Pangle ad SDK (an ad service not available here): it fills every request, on the main thread.
// A splash ad is a solid-colour view with a skip control (a word, tagged "skip"): shown, clicked, skipped or timed over.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTSplashAd {

    public static final long SHOW_TIME = 5000;

    private final FrameLayout view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;

    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            listener.onAdTimeOver();
        }
    };

    TTSplashAd(Context context) {
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(0x39, 0x49, 0xAB));
        TextView skip = new TextView(context);
        skip.setText("跳过");
        skip.setGravity(Gravity.CENTER);
        skip.setTextColor(Color.WHITE);
        skip.setBackgroundColor(Color.rgb(0x42, 0x42, 0x42));
        skip.setTag("skip");
        view.addView(skip, new FrameLayout.LayoutParams(120, 60));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdShow(view, getInteractionType());
                    }
                });
                mainHandler.postDelayed(timeOver, SHOW_TIME);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mainHandler.removeCallbacks(timeOver);
            }
        });
        // In this stub a click always runs the download callbacks, whatever the ad. In the Pangle
        // SDK only download-type ads report download progress.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(view, getInteractionType());
                TTAdNative.download(downloadListener);
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainHandler.removeCallbacks(timeOver);
                listener.onAdSkip();
            }
        });
    }

    public View getSplashView() {
        return view;
    }

    /**
     * This is fixed at 4 in this stub, while the Pangle SDK returns the served ad's interaction
     * type.
     */
    public int getInteractionType() {
        return 4;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
