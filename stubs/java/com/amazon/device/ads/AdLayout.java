// Stand-in for Amazon Mobile Ads' banner view: a plain FrameLayout that asks no server. The app
// registers no app key and names no slot, so there is no id to be empty: loadAd starts a request
// and returns true, and the listener hears loaded on the main looper; after destroy loadAd
// returns false.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean destroyed;

    public AdLayout(Context context) {
        super(context);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions targetingOptions) {
        if (destroyed) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final AdListener adListener = listener;
                if (!destroyed && adListener != null) {
                    adListener.onAdLoaded(AdLayout.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
