/*
 * Adapts Millennial Media inline and interstitial ads to the Google Mobile Ads custom-event
 * mediation interfaces. Each request path first checks the listener, context, OS level and server
 * parameter (used as the ad unit id), and makes sure the app has initialized the Millennial Media
 * SDK. It then reads a per-ad-unit failure count and last-attempt time from default shared
 * preferences to decide whether to back off. Otherwise it stores a new attempt time and asks the
 * SDK for an ad. SDK callbacks update the failure count, send analytics events and relay results
 * to the mediation listener by posting to the main thread. showInterstitial only acts after
 * requestInterstitialAd has stored the interstitialAd and activity fields.
 */
package com.talritra.soptohttp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.millennialmedia.InlineAd;
import com.millennialmedia.InterstitialAd;

public class AdMediationMillennialMedia implements CustomEventBanner, CustomEventInterstitial {

    private static final String TAG = AdMediationMillennialMedia.class.getSimpleName();
    /**
     * Every listener callback is posted through this handler, so the mediation listener always
     * runs on the main thread whichever thread the SDK calls back on.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Set by requestInterstitialAd and reset to null when that request throws. showInterstitial
     * reads it, so one instance tracks at most one interstitial at a time.
     */
    private InterstitialAd interstitialAd = null;
    /**
     * Held so showInterstitial can pass the requesting Activity to the SDK. The cast that fills it
     * sits inside the request's try block, so a non-Activity context ends in that catch.
     */
    private Activity activity = null;
    /**
     * Reassigned on every request. The anonymous listeners read this field rather than a local, so
     * they use whatever preferences object the instance holds when the callback fires.
     */
    private SharedPreferences preferences = null;

    @Override
    @Keep
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // With no listener there is nobody to report to, so the request ends silently.
        if (null == listener) return;
        if (null == context) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        // Devices below Jelly Bean are reported as no fill rather than as an error, so mediation
        // treats it as an ordinary empty result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }

        // Null and empty server parameters both become "", so the check below rejects either one
        // with a single test.
        final String adUnitId = TextUtils.isEmpty(serverParameter) ? "" : serverParameter;

        if (TextUtils.isEmpty(adUnitId)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // The application context must be a SopToHttpApplication, because SDK initialization is
        // delegated to it.
        SopToHttpApplication sopToHttpApplication = (SopToHttpApplication) context.getApplicationContext();

        if (!sopToHttpApplication.initMillennialMedia()) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Both keys are suffixed with the ad unit id, so each unit keeps its own count. A missing
        // count reads as 0, and a missing attempt time reads as 0, which makes the elapsed time
        // equal to the current epoch milliseconds.
        final int prefMMFailed = preferences.getInt("prefMMFailed_" + adUnitId, 0);
        final long prefMMAttempt = preferences.getLong("prefMMAttempt_" + adUnitId, 0);

        // Elapsed milliseconds since the last attempt and the failure count decide the backoff.
        // For example, an attempt stored at 1,000,000 ms with the clock now at 1,060,000 ms passes
        // 60,000. A backoff is reported as an invalid request, so no SDK call is made.
        if (BannerAdManager.shouldBackoff(System.currentTimeMillis() - prefMMAttempt, prefMMFailed)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Select the size of the ads we'll be requesting
        InlineAd.AdSize inlineAdSize;
        // LARGE_BANNER is served with the SDK's standard BANNER size. Any size other than the
        // three listed is chosen by BannerAdManager from the context, which must then be an
        // Activity.
        if (BannerAdManager.sameSize(adSize, AdSize.BANNER) || BannerAdManager.sameSize(adSize, AdSize.LARGE_BANNER))
            inlineAdSize = InlineAd.AdSize.BANNER;
        else if (BannerAdManager.sameSize(adSize, AdSize.LEADERBOARD))
            inlineAdSize = InlineAd.AdSize.LEADERBOARD;
        else
            inlineAdSize = BannerAdManager.getInlineAdSize((Activity) context);

        // Container for the inline ad, anchored at the bottom center
        final RelativeLayout container = new RelativeLayout(context);
        // The container is sized in pixels from the SDK size's dp width and height, and is
        // anchored bottom-center in its FrameLayout parent.
        container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                AppUtils.dpToPx(inlineAdSize.width), AppUtils.dpToPx(inlineAdSize.height), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        final InlineAd inlineAd;

        InlineAd.InlineListener inlineListener = new InlineAd.InlineListener() {

            @Override
            public void onRequestSucceeded(InlineAd inlineAd) {
                try {
                    // Assumes the SDK has added a RelativeLayout as the container's first child.
                    // If there is no child, getChildAt returns null; that, or a different view
                    // type, throws. The exception is only logged, and loading still succeeds.
                    RelativeLayout adLayout = (RelativeLayout) container.getChildAt(0);
                    adLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A successful load removes the failure count, so the next backoff check starts
                // from zero. The attempt time is kept.
                final SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.remove("prefMMFailed_" + adUnitId);
                preferencesEditor.apply();

                // Re-measure the container
                BannerAdManager.remeasure(container);

                AppUtils.sendEvent("MillennialMedia", "Banner_Loaded", "Admob_mediation", null);

                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdLoaded(container);
                    }
                });
            }

            @Override
            public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus)
            {
                int errorCode;
                // SDK codes 2 and 6 map to network error and 5 maps to no fill. Every other code
                // becomes internal error.
                switch (inlineErrorStatus.getErrorCode()) {
                    case 2:
                    case 6: {
                        errorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
                        break;
                    }
                    case 5: {
                        errorCode = AdRequest.ERROR_CODE_NO_FILL;
                        break;
                    }
                    default: {
                        errorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
                        break;
                    }

                }

                // Only no-fill results raise the stored count. A unit at 2 moves to 3, and other
                // failures leave the count unchanged.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                    final SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.putInt("prefMMFailed_" + adUnitId, preferences.getInt("prefMMFailed_" + adUnitId, 0) + 1);
                    preferencesEditor.apply();
                }

                AppUtils.sendEvent("MillennialMedia", "Banner_Error", "Admob_mediation " + inlineErrorStatus.toString(), null);
                // A final copy is needed because the anonymous Runnable can only capture
                // effectively final locals.
                final int finalErrorCode = errorCode;

                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdFailedToLoad(finalErrorCode);
                    }
                });
            }

            // ==================================================================
            // Other events
            @Override
            public void onExpanded(InlineAd inlineAd) {
                // Expansion of the inline ad is reported to mediation as the ad being opened.
                AppUtils.sendEvent("MillennialMedia", "Banner_Showed", "Admob_mediation", null);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdOpened();
                    }
                });
            }

            @Override
            public void onCollapsed(InlineAd inlineAd) {
                // Collapsing back is reported as the ad being closed.
                AppUtils.sendEvent("MillennialMedia", "Banner_Closed", "Admob_mediation", null);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClosed();
                    }
                });
            }

            // Resize events and leaving the application are accepted but neither logged nor
            // forwarded.
            @Override
            public void onResized(InlineAd ad, final int width, final int height, final boolean finished)
            {
            }

            @Override
            public void onResize(InlineAd ad, final int width, final int height)
            {
            }

            @Override
            public void onAdLeftApplication(InlineAd inlineAd) {
            }

            @Override
            public void onClicked(InlineAd inlineAd) {
                AppUtils.sendEvent("MillennialMedia", "Banner_Clicked", "Admob_mediation", null);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClicked();
                    }
                });
            }
        };

        try {

            // The attempt time is written before the SDK call, so a request that later throws
            // still counts toward the backoff interval.
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putLong("prefMMAttempt_" + adUnitId, System.currentTimeMillis());
            preferencesEditor.apply();

            // The event value is the time since the last request from any network, tracked in the
            // shared static lastGenericRequestTime, which is then advanced to now.
            AppUtils.sendEvent("MillennialMedia", "Banner_Requested", "Admob_mediation", SystemClock.elapsedRealtime() - AdRefreshHandler.lastGenericRequestTime);
            AdRefreshHandler.lastGenericRequestTime = SystemClock.elapsedRealtime();

            // The SDK puts its ad view inside container, which is what onRequestSucceeded later
            // hands to the listener.
            inlineAd = InlineAd.createInstance(adUnitId, container);
            inlineAd.setListener(inlineListener);
            inlineAd.request(new InlineAd.InlineAdMetadata().setAdSize(inlineAdSize));

        } catch (Exception ex) {
            // This failure is reported directly on the calling thread, not posted like the
            // SDK-driven results.
            ex.printStackTrace();
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Override
    @Keep
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        if (null == listener) return;
        if (null == context) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }

        final String adUnitId = TextUtils.isEmpty(serverParameter) ? "" : serverParameter;

        if (TextUtils.isEmpty(adUnitId)) {
            // Unlike the other early failures, an empty ad unit id is reported by posting to the
            // main thread rather than by a direct call.
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            });
            return;
        }

        SopToHttpApplication sopToHttpApplication = (SopToHttpApplication) context.getApplicationContext();

        if (!sopToHttpApplication.initMillennialMedia()) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        final int prefMMFailed = preferences.getInt("prefMMFailed_" + adUnitId, 0);
        final long prefMMAttempt = preferences.getLong("prefMMAttempt_" + adUnitId, 0);

        // Interstitials use RetryPolicy for the backoff decision, fed with the same elapsed-time
        // and failure-count inputs as banners.
        if (RetryPolicy.shouldBackoff(System.currentTimeMillis() - prefMMAttempt, prefMMFailed)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        InterstitialAd.InterstitialListener interstitialListener = new InterstitialAd.InterstitialListener() {

            @Override
            public void onLoaded(InterstitialAd interstitialAd) {
                // Clearing the failure count on load resets the backoff for this ad unit.
                final SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.remove("prefMMFailed_" + adUnitId);
                preferencesEditor.apply();

                AppUtils.sendEvent("MillennialMedia", "Interstitial_Loaded", "Admob_mediation", null);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdLoaded();
                    }
                });
            }

            @Override
            public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                // 203: an ad was already loaded, report it as loaded
                if (interstitialErrorStatus.getErrorCode() == 203) {
                    AppUtils.sendEvent("MillennialMedia", "Interstitial_Was_Loaded", "Admob_mediation", null);
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoaded();
                        }
                    });
                    return;
                }

                int errorCode;
                // Mapping: 2 is a network error, 5 and 202 are no fill, and 201 is an invalid
                // request. Anything else becomes an internal error.
                switch (interstitialErrorStatus.getErrorCode()) {
                    case 2: {
                        errorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
                        break;
                    }
                    case 5:
                    case 202: {
                        errorCode = AdRequest.ERROR_CODE_NO_FILL;
                        break;
                    }
                    case 201: {
                        errorCode = AdRequest.ERROR_CODE_INVALID_REQUEST;
                        break;
                    }
                    case 203: {
                        errorCode = -1;
                        break;
                    }
                    default: {
                        errorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
                        break;
                    }
                }

                // As with banners, only no-fill results increment the stored failure count.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                    final SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.putInt("prefMMFailed_" + adUnitId, preferences.getInt("prefMMFailed_" + adUnitId, 0) + 1);
                    preferencesEditor.apply();
                }

                AppUtils.sendEvent("MillennialMedia", "Interstitial_Error", "Admob_mediation " + interstitialErrorStatus.toString(), null);

                final int finalErrorCode = errorCode;

                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalErrorCode >= 0) {
                            listener.onAdFailedToLoad(finalErrorCode);
                        }
                    }
                });
            }

            @Override
            public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                // A failed show is only logged; the mediation listener is not told.
                AppUtils.sendEvent("MillennialMedia", "Interstitial_Show_Failed", "Admob_mediation", null);
            }

            @Override
            public void onShown(InterstitialAd interstitialAd) {
                // The interstitial appearing on screen is relayed as onAdOpened.
                AppUtils.sendEvent("MillennialMedia", "Interstitial_Showed", "Admob_mediation", null);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdOpened();
                    }
                });
            }

            @Override
            public void onClosed(InterstitialAd interstitialAd) {
                AppUtils.sendEvent("MillennialMedia", "Interstitial_Closed", "Admob_mediation", null);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClosed();
                    }
                });
            }

            @Override
            public void onExpired(InterstitialAd interstitialAd) {
                // Expiry is only logged. The interstitialAd field keeps the expired instance, and
                // showInterstitial relies on isReady to skip it.
                AppUtils.sendEvent("MillennialMedia", "Interstitial_Expired", "Admob_mediation", null);
            }

            @Override
            public void onClicked(InterstitialAd interstitialAd) {
                AppUtils.sendEvent("MillennialMedia", "Interstitial_Clicked", "Admob_mediation", null);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClicked();
                    }
                });
            }

            // Leaving the application is neither logged nor forwarded.
            @Override
            public void onAdLeftApplication(InterstitialAd interstitialAd) {
            }

        };

        try {

            // The attempt time is recorded before loading, so exceptions still count toward the
            // interval.
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putLong("prefMMAttempt_" + adUnitId, System.currentTimeMillis());
            preferencesEditor.apply();

            AppUtils.sendEvent("MillennialMedia", "Interstitial_Requested", "Admob_mediation", null);
            // The instance is stored before the load starts, so showInterstitial can find it once
            // onLoaded has fired.
            interstitialAd = InterstitialAd.createInstance(adUnitId);
            activity = (Activity) context;
            interstitialAd.setListener(interstitialListener);
            // The load passes no metadata, and callbacks go to interstitialListener.
            interstitialAd.load(context, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            interstitialAd = null;
            // Nulling the field makes a later showInterstitial a no-op after a failed request.
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Override
    @Keep
    public void showInterstitial() {
        // Both checks must pass: a request must have created the instance, and the SDK must report
        // it ready. Otherwise nothing is shown and no callback fires.
        if (interstitialAd != null) {

            if (interstitialAd.isReady()) {
                try {
                    interstitialAd.show(activity, null);
                } catch (Exception ex) {
                    // Show exceptions are only logged; the mediation listener gets no failure
                    // callback.
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    @Keep
    public void onDestroy() {

    }

    @Override
    @Keep
    public void onPause() {

    }

    @Override
    @Keep
    public void onResume() {

    }
}
