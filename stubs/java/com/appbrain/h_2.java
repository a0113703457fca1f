// Stand-in for AppBrain's interstitial builder (obfuscated name h_2): asks no server.
// a(Context) loads and answers the listener on the main looper: a(INVALID_REQUEST) when the ad
// id is empty, else d() (loaded); with no ad id set the default interstitial loads.
// a(Context, boolean) shows, loaded before or not: false with an empty ad id, else true, and the
// listener hears a() (shown), then c() (closed) on the main looper.
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class h_2 {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private a_2 adId;
    private String analyticsName;
    private i_2 listener;

    public void a(a_2 adId) {
        this.adId = adId;
    }

    public void a(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    public void a(i_2 listener) {
        this.listener = listener;
    }

    private boolean hasValidId() {
        return adId == null || !TextUtils.isEmpty(adId.toString());
    }

    public void a(Context context) {
        final boolean valid = hasValidId();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final i_2 interstitialListener = listener;
                if (interstitialListener == null) {
                    return;
                }
                if (valid) {
                    interstitialListener.d();
                } else {
                    interstitialListener.a(i_2.a.INVALID_REQUEST);
                }
            }
        });
    }

    /** The second argument is taken and not used here. */
    public boolean a(Context context, boolean b) {
        if (!hasValidId()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final i_2 interstitialListener = listener;
                if (interstitialListener != null) {
                    interstitialListener.a();
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final i_2 interstitialListener = listener;
                if (interstitialListener != null) {
                    interstitialListener.c();
                }
            }
        });
        return true;
    }
}
