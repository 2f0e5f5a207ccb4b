// Stand-in for the Pangle ad SDK (an ad service not available here): it fills every request, on the main thread.
// A native express ad renders to a solid-colour view of the slot's express size (dp); a click downloads its app.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TTNativeExpressAd {

    private final Context context;
    private final AdSlot adSlot;
    private ExpressAdInteractionListener listener;
    private TTAppDownloadListener downloadListener;

    TTNativeExpressAd(Context context, AdSlot adSlot) {
        this.context = context;
        this.adSlot = adSlot;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Always 4 here, unlike the SDK's per-ad type.
     */
    public int getInteractionType() {
        return 4;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void render() {
        float density = context.getResources().getDisplayMetrics().density;
        int width = (int) (adSlot.expressWidth * density);
        int height = (int) (adSlot.expressHeight * density);
        // a frame measures to its minimum size where its parent lets it wrap its content, as a rendered ad does
        final View view = new FrameLayout(context);
        view.setMinimumWidth(width);
        view.setMinimumHeight(height);
        view.setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A));
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(view, getInteractionType());
                TTAdNative.download(downloadListener);
            }
        });
        // Success comes at once, inside render, and onAdShow never comes, unlike the SDK.
        listener.onRenderSuccess(view, adSlot.expressWidth, adSlot.expressHeight);
    }

    public void destroy() {
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
