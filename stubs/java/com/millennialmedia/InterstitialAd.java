// Stand-in for Millennial Media's interstitial: asks no server. load answers the listener on the
// main looper: INVALID_REQUEST (201) when the ad unit id is empty, ALREADY_LOADED (203) when an ad
// is loaded already, else loaded. show() on a ready ad reports shown, then closed, on the main
// looper (an ad shows once); on an ad that is not ready it reports show failed (NOT_LOADED, 204).
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private InterstitialListener listener;
    private boolean ready;

    /** Load options; the app passes none. */
    public static final class InterstitialAdMetadata {
    }

    /** Show options; the app passes none. */
    public static final class DisplayOptions {
    }

    public static final class InterstitialErrorStatus {
        public static final int INVALID_REQUEST = 201;
        public static final int ALREADY_LOADED = 203;
        public static final int NOT_LOADED = 204;

        private final int errorCode;
        private final String description;

        public InterstitialErrorStatus(int errorCode, String description) {
            this.errorCode = errorCode;
            this.description = description;
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return "InterstitialErrorStatus[" + errorCode + "]: " + description;
        }
    }

    public interface InterstitialListener {

        void onLoaded(InterstitialAd interstitialAd);

        void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onShown(InterstitialAd interstitialAd);

        void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onClosed(InterstitialAd interstitialAd);

        void onClicked(InterstitialAd interstitialAd);

        void onAdLeftApplication(InterstitialAd interstitialAd);

        void onExpired(InterstitialAd interstitialAd);
    }

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static InterstitialAd createInstance(String adUnitId) {
        return new InterstitialAd(adUnitId);
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context, InterstitialAdMetadata metadata) {
        final boolean valid = !TextUtils.isEmpty(adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final InterstitialListener interstitialListener = listener;
                if (!valid) {
                    if (interstitialListener != null) {
                        interstitialListener.onLoadFailed(InterstitialAd.this,
                                new InterstitialErrorStatus(InterstitialErrorStatus.INVALID_REQUEST, "No ad unit id"));
                    }
                } else if (ready) {
                    if (interstitialListener != null) {
                        interstitialListener.onLoadFailed(InterstitialAd.this,
                                new InterstitialErrorStatus(InterstitialErrorStatus.ALREADY_LOADED, "Ad already loaded"));
                    }
                } else {
                    ready = true;
                    if (interstitialListener != null) {
                        interstitialListener.onLoaded(InterstitialAd.this);
                    }
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The context and display options are ignored, and onClosed is posted straight after onShown
     * with no user action, unlike Millennial Media, which opens an ad screen from the context and
     * reports closed only when the user dismisses it.
     */
    public void show(Context context, DisplayOptions displayOptions) {
        final boolean shown = ready;
        ready = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final InterstitialListener interstitialListener = listener;
                if (interstitialListener == null) {
                    return;
                }
                if (shown) {
                    interstitialListener.onShown(InterstitialAd.this);
                } else {
                    interstitialListener.onShowFailed(InterstitialAd.this,
                            new InterstitialErrorStatus(InterstitialErrorStatus.NOT_LOADED, "No ad loaded"));
                }
            }
        });
        if (shown) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final InterstitialListener interstitialListener = listener;
                    if (interstitialListener != null) {
                        interstitialListener.onClosed(InterstitialAd.this);
                    }
                }
            });
        }
    }
}
