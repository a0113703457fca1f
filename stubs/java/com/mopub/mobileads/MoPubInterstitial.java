// Stand-in for MoPub's interstitial: asks no server. load answers the listener on the main
// looper: INVALID_REQUEST when the ad unit id is empty, else loaded. show() on a ready ad reports
// shown, then dismissed, on the main looper; an ad shows once.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MoPubInterstitial {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String adUnitId;
    private boolean testing;
    private InterstitialAdListener interstitialAdListener;
    private boolean ready;
    private boolean destroyed;

    public interface InterstitialAdListener {

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    /**
     * The testing flag is stored but nothing reads it, so it changes no behaviour in this stub.
     */
    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener;
    }

    public void load() {
        final boolean valid = !TextUtils.isEmpty(adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                ready = valid;
                final InterstitialAdListener listener = interstitialAdListener;
                if (listener == null) {
                    return;
                }
                if (valid) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.INVALID_REQUEST);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Dismissed is posted straight after shown, with no user action, unlike MoPub, which opens a
     * full-screen ad and reports dismissed only when the user closes it.
     */
    public boolean show() {
        if (destroyed || !ready) {
            return false;
        }
        ready = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final InterstitialAdListener listener = interstitialAdListener;
                if (listener != null) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final InterstitialAdListener listener = interstitialAdListener;
                if (listener != null) {
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        interstitialAdListener = null;
    }
}
