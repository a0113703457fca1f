/*
 * Bridges AdMob custom-event requests to Facebook Audience Network banners and interstitials. Both
 * request paths share one gate: a null context, an Android version below ICE_CREAM_SANDWICH_MR1,
 * an empty placement id, a failed initFacebookAds or a RetryPolicy backoff each end the request
 * with a failure code before any SDK object is made. Per-placement counters in the default
 * SharedPreferences tie the paths together: each request stores its attempt time, error 1001
 * raises a failure count, a load clears it, and the next request feeds both values to
 * RetryPolicy.shouldBackoff. SDK callbacks are reposted to the main thread through a shared
 * handler, and the interstitial is destroyed by activity callbacks, after dismissal or error, or
 * in onDestroy, with the activity callbacks and onDestroy skipping it while it is showing.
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
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * Admob custom event that mediates Facebook Audience Network banner and interstitial ads.
 */
public class AdMediationFacebookAudience implements CustomEventBanner, CustomEventInterstitial {
    /**
     * Log tag; the warning for an unsupported size uses it in every build, the other uses only in
     * debug builds.
     */
    private static final String tag = AdMediationFacebookAudience.class.getSimpleName();
    /**
     * Static, so every instance posts its listener calls to the same main-thread handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ================ BANNER AD ================
    private AdView banner = null;
    /**
     * Wrapper handed to onAdLoaded; onDestroy empties and nulls it, and the load callback checks
     * it both when the callback fires and again when the posted runnable runs, so a destroy in
     * between suppresses the report.
     */
    private RelativeLayout relativeLayout = null;

    // ================ INTERSTITIAL AD ================
    InterstitialAd interstitial = null;
    /**
     * Set true on display and false on dismissal; the activity callbacks and onDestroy leave the
     * interstitial alone while it is true.
     */
    private boolean interstitialShowing = false;

    /**
     * Assigned by each request from the application context and read again by the SDK callbacks to
     * update that placement's counters.
     */
    private SharedPreferences prefs = null;

    /**
     * Runs the shared gate, maps the AdMob size to a Facebook size, wraps an AdView in a
     * bottom-centred container, records the attempt time and calls loadAd, then disables
     * auto-refresh. Any exception during that stage is reported as internal error.
     */
    @Keep
    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String placementId, final AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // mediationAdRequest and bundle are not used

        if (listener != null) {
            if (context == null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Older Android versions are reported as no fill, not as an error.
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                if (TextUtils.isEmpty(placementId)) {
                    // A missing placement id fails as invalid request; it is the only gate failure
                    // in either request path that also sends an analytics event.
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    AppUtils.sendEvent("FacebookAudience", "Banner_Error", "Admob_mediation (Missing server parameter)", null);
                } else {
                    // The application is reached through getApplicationContext here, so passing
                    // the gate does not need an Activity context.
                    if (!((SopToHttpApplication) context.getApplicationContext()).initFacebookAds()) {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    } else {
                        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

                        // Keys carry the placement id as suffix, so each placement keeps its own
                        // failure count and last attempt time; both default to 0 on first use.
                        final int failedCount = prefs.getInt("prefFANFailed_" + placementId, 0);
                        final long lastAttempt = prefs.getLong("prefFANAttempt_" + placementId, 0);

                        // The elapsed time is now minus the last attempt, so with no stored
                        // attempt it is the whole current epoch time in milliseconds. A true
                        // result refuses the request as invalid request without touching the
                        // counters.
                        if (RetryPolicy.shouldBackoff(System.currentTimeMillis() - lastAttempt, failedCount)) {
                            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                        } else {
                            try {

                                // Convert input ad size to Facebook ad size.
                                com.facebook.ads.AdSize myAdSize = null;
                                // Sizes are tried in order and the first match wins. Example: an
                                // AdMob 320x50 size takes the second branch; 468x60 matches
                                // FULL_BANNER and gets BANNER_HEIGHT_50; 360x250 matches no named
                                // size but passes the width 300 to 360 and height 250 test and
                                // gets RECTANGLE_HEIGHT_250. Auto height instead asks
                                // BannerAdManager, using the context as an Activity.
                                if (adSize.isAutoHeight()) {
                                    myAdSize = BannerAdManager.getFanAdSize((Activity) context);
                                } else if (BannerAdManager.sameSize(adSize, AdSize.BANNER) || (adSize.getWidth() == com.facebook.ads.AdSize.BANNER_320_50.getWidth() && adSize.getHeight() == com.facebook.ads.AdSize.BANNER_320_50.getHeight())) {
                                    // AdSize.BANNER: 320x50, Standard Banner (Mobile Phones and Tablets)
                                    myAdSize = com.facebook.ads.AdSize.BANNER_320_50;
                                } else if (BannerAdManager.sameSize(adSize, AdSize.LARGE_BANNER) || BannerAdManager.sameSize(adSize, AdSize.FULL_BANNER) || (adSize.getHeight() == com.facebook.ads.AdSize.BANNER_HEIGHT_50.getHeight())) {
                                    // AdSize.LARGE_BANNER: 320x100, Large Banner (Mobile Phones and Tablets)
                                    // AdSize.FULL_BANNER: 468x60, IAB Full-Size Banner (Tablets)
                                    myAdSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
                                } else if (BannerAdManager.sameSize(adSize, AdSize.LEADERBOARD) || (adSize.getHeight() == com.facebook.ads.AdSize.BANNER_HEIGHT_90.getHeight())) {
                                    // AdSize.LEADERBOARD: 728x90, IAB Leaderboard (Tablets)
                                    myAdSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
                                } else if (BannerAdManager.sameSize(adSize, AdSize.MEDIUM_RECTANGLE) || (adSize.getWidth() >= 300 && adSize.getWidth() <= 360 && adSize.getHeight() == com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250.getHeight())) {
                                    // AdSize.MEDIUM_RECTANGLE: 300x250, IAB Medium Rectangle (Mobile Phones and Tablets)
                                    myAdSize = com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250;
                                }

                                // A size that no branch matches, such as 160x600, ends the request
                                // as no fill before any view is created.
                                if (myAdSize == null) {
                                    Log.w(tag, "The input ad size is not supported at this moment.");
                                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                                } else {
                                    banner = new AdView(context, placementId, myAdSize);

                                    relativeLayout = new RelativeLayout(context);
                                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    relativeLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                    banner.setLayoutParams(params);
                                    relativeLayout.addView(banner);

                                    // Attach listener
                                    banner.setAdListener(new com.facebook.ads.AdListener() {
                                        @Override
                                        public void onAdLoaded(Ad ad) {
                                            // A successful load clears this placement's failure
                                            // count, so the next backoff check starts from zero;
                                            // the stored attempt time is kept.
                                            final SharedPreferences.Editor editor = prefs.edit();
                                            editor.remove("prefFANFailed_" + placementId);
                                            editor.apply();

                                            AppUtils.sendEvent("FacebookAudience", "Banner_Showed", "Admob_mediation", null);

                                            if (relativeLayout != null) {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (relativeLayout != null) listener.onAdLoaded(relativeLayout);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onError(Ad ad, com.facebook.ads.AdError adError) {
                                            // Count no-fill errors for this placement
                                            if (adError.getErrorCode() == 1001) {
                                                // Only code 1001 raises the stored count, and other
                                                // errors leave the backoff state unchanged. Example:
                                                // two 1001 errors with no load between them take the
                                                // count from 0 to 2.
                                                final SharedPreferences.Editor editor = prefs.edit();
                                                editor.putInt("prefFANFailed_" + placementId, prefs.getInt("prefFANFailed_" + placementId, 0) + 1);
                                                editor.apply();
                                            }

                                            AppUtils.sendEvent("FacebookAudience", "Banner_Error", "Admob_mediation " + adError.getErrorMessage(), null);

                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Codes map as 1000 to network error, 1001 to no
                                                    // fill, 1002 or 2002 to invalid request, and any
                                                    // other to internal error.
                                                    listener.onAdFailedToLoad(adError.getErrorCode() == 1000 ? AdRequest.ERROR_CODE_NETWORK_ERROR
                                                            : (adError.getErrorCode() == 1001 ? AdRequest.ERROR_CODE_NO_FILL
                                                            : ((adError.getErrorCode() == 1002 || adError.getErrorCode() == 2002) ? AdRequest.ERROR_CODE_INVALID_REQUEST
                                                            : AdRequest.ERROR_CODE_INTERNAL_ERROR)));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAdClicked(Ad ad) {
                                            if (BuildConfig.DEBUG) Log.d(tag, "AdMediationFacebookAudience Banner_Clicked");
                                            AppUtils.sendEvent("FacebookAudience", "Banner_Clicked", "Admob_mediation", null);

                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.onAdClicked();
                                                }
                                            });
                                        }
                                    });

                                    // The attempt time is written only once a view and listener
                                    // exist, so requests refused by the gate or by an unsupported
                                    // size do not move the backoff clock.
                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("prefFANAttempt_" + placementId, System.currentTimeMillis());
                                    editor.apply();
                                    // The event value is the milliseconds since the previous
                                    // Facebook request stored in
                                    // AdRefreshHandler.lastFacebookRequestTime, which is then set
                                    // to now. Example: previous at 10000 and now at 25000 sends
                                    // 15000. elapsedRealtime keeps this gap free of wall-clock
                                    // changes.
                                    AppUtils.sendEvent("FacebookAudience", "Banner_Requested", "Admob_mediation", SystemClock.elapsedRealtime() - AdRefreshHandler.lastFacebookRequestTime);
                                    AdRefreshHandler.lastFacebookRequestTime = SystemClock.elapsedRealtime();

                                    // Request an ad
                                    banner.loadAd();
                                    // Auto-refresh is turned off right after the load call, so
                                    // this AdView shows only the ad from this request.
                                    banner.disableAutoRefresh();
                                }
                            } catch (Exception e) {
                                // Any exception from the size mapping through the load call ends
                                // the request as internal error after printing the stack trace.
                                e.printStackTrace();
                                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the same gate as the banner path, but without an analytics event for a missing id. It
     * then replaces the stored interstitial, registers a cleanup callback with the calling
     * activity, attaches the SDK listener, records the attempt time and starts the load.
     */
    @Keep
    @Override
    public void requestInterstitialAd(final Context context, final CustomEventInterstitialListener listener, final String placementId, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // mediationAdRequest and bundle are not used

        if (listener != null) {
            if (context == null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                if (TextUtils.isEmpty(placementId)) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    if (!((SopToHttpApplication) context.getApplicationContext()).initFacebookAds()) {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    } else {
                        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        final int failedCount = prefs.getInt("prefFANFailed_" + placementId, 0);
                        final long lastAttempt = prefs.getLong("prefFANAttempt_" + placementId, 0);

                        if (RetryPolicy.shouldBackoff(System.currentTimeMillis() - lastAttempt, failedCount)) {
                            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                        } else {
                            try {
                                // Replaces any earlier interstitial, destroyed first; the
                                // callbacks below all work on the field, not on this local
                                // instance.
                                if (interstitial != null) interstitial.destroy();
                                interstitial = new InterstitialAd(context, placementId);

                                // Destroy the interstitial when the activity calls back, unless it is showing
                                if (context instanceof StatusActivity) {
                                    ((StatusActivity) context).addListener(new Callback() {
                                        // It acts on the field at call time, which may hold an
                                        // interstitial from a later request, and a destroy that
                                        // throws leaves the field set.
                                        @Override
                                        public void onResult() {
                                            if (!interstitialShowing) {
                                                if (interstitial != null) {
                                                    try {
                                                        interstitial.destroy();
                                                        interstitial = null;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } else if (context instanceof MainActivity) {
                                    ((MainActivity) context).addListener(new Callback() {
                                        // Same cleanup for MainActivity; a context of any other
                                        // type registers no callback, which leaves cleanup to the
                                        // dismissal and error paths and to onDestroy.
                                        @Override
                                        public void onResult() {
                                            if (!interstitialShowing) {
                                                if (interstitial != null) {
                                                    try {
                                                        interstitial.destroy();
                                                        interstitial = null;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }

                                // Attach listener
                                interstitial.setAdListener(new InterstitialAdListener() {
                                    // The flag is set before onAdOpened is posted, so any cleanup
                                    // callback that runs while the ad is on screen skips the
                                    // destroy.
                                    @Override
                                    public void onInterstitialDisplayed(Ad ad) {
                                        if (BuildConfig.DEBUG) Log.d(tag, "AdMediationFacebookAudience Interstitial_Showed");
                                        AppUtils.sendEvent("FacebookAudience", "Interstitial_Showed", "Admob_mediation", null);

                                        interstitialShowing = true;
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onAdOpened();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onInterstitialDismissed(Ad ad) {
                                        if (BuildConfig.DEBUG) Log.d(tag, "AdMediationFacebookAudience Interstitial_Closed");
                                        AppUtils.sendEvent("FacebookAudience", "Interstitial_Closed", "Admob_mediation", null);

                                        // Clearing the flag here lets the activity callbacks and
                                        // onDestroy destroy this interstitial again.
                                        interstitialShowing = false;
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onAdClosed();
                                            }
                                        });

                                        // This cast assumes the context is an Activity; the
                                        // delayed destroy runs only when the state of that
                                        // activity type is zero (destroyed).
                                        final SopToHttpApplication application = (SopToHttpApplication) ((Activity) context).getApplication();

                                        // Destroy the interstitial after a short delay
                                        if (context instanceof StatusActivity && application.statusActivityState == 0
                                                || context instanceof MainActivity && application.mainActivityState == 0) {
                                            // The destroy runs 1000 ms later on the main thread
                                            // and reads the field at that moment, so it skips the
                                            // work when another cleanup already set the field to
                                            // null.
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (interstitial != null) {
                                                        try {
                                                            interstitial.destroy();
                                                            interstitial = null;
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }, 1000L);
                                        }
                                    }


                                    @Override
                                    public void onError(Ad ad, final com.facebook.ads.AdError adError) {
                                        // Count no-fill errors for this placement
                                        if (adError.getErrorCode() == 1001) {
                                            final SharedPreferences.Editor editor = prefs.edit();
                                            // Shares its key with the banner path, so no-fill
                                            // errors from either ad type count toward the same
                                            // backoff when their placement ids match.
                                            editor.putInt("prefFANFailed_" + placementId, prefs.getInt("prefFANFailed_" + placementId, 0) + 1);
                                            editor.apply();
                                        }

                                        AppUtils.sendEvent("FacebookAudience", "Interstitial_Error", "Admob_mediation " + adError.getErrorMessage(), null);

                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Same error mapping as the banner listener.
                                                listener.onAdFailedToLoad(adError.getErrorCode() == 1000 ? AdRequest.ERROR_CODE_NETWORK_ERROR
                                                        : (adError.getErrorCode() == 1001 ? AdRequest.ERROR_CODE_NO_FILL
                                                        : ((adError.getErrorCode() == 1002 || adError.getErrorCode() == 2002) ? AdRequest.ERROR_CODE_INVALID_REQUEST
                                                        : AdRequest.ERROR_CODE_INTERNAL_ERROR)));
                                            }
                                        });

                                        // Destroy the interstitial after a short delay
                                        final SopToHttpApplication application = (SopToHttpApplication) ((Activity) context).getApplication();
                                        // The same states decide the delayed cleanup after a
                                        // load error as after a dismissal.
                                        if (context instanceof StatusActivity && application.statusActivityState == 0
                                                || context instanceof MainActivity && application.mainActivityState == 0) {
                                            // Same one-second delayed destroy as after a
                                            // dismissal, chosen by the same activity states.
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (interstitial != null) {
                                                        try {
                                                            interstitial.destroy();
                                                            interstitial = null;
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }, 1000L);
                                        }
                                    }

                                    @Override
                                    public void onAdLoaded(Ad ad) {
                                        // Clears the shared failure count, so a loaded
                                        // interstitial also lifts any backoff built up by banners
                                        // with the same placement id.
                                        final SharedPreferences.Editor editor = prefs.edit();
                                        editor.remove("prefFANFailed_" + placementId);
                                        editor.apply();

                                        AppUtils.sendEvent("FacebookAudience", "Interstitial_Loaded", "Admob_mediation", null);

                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onAdLoaded();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAdClicked(Ad ad) {
                                        if (BuildConfig.DEBUG) Log.d(tag, "AdMediationFacebookAudience Interstitial_Clicked");
                                        AppUtils.sendEvent("FacebookAudience", "Interstitial_Clicked", "Admob_mediation", null);

                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onAdClicked();
                                            }
                                        });
                                    }
                                });

                                // The attempt time is stored just before the load, once the
                                // listener is attached; unlike the banner path, no request-gap
                                // value is sent with the event.
                                final SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("prefFANAttempt_" + placementId, System.currentTimeMillis());
                                editor.apply();
                                AppUtils.sendEvent("FacebookAudience", "Interstitial_Requested", "Admob_mediation", null);

                                // Request an ad
                                interstitial.loadAd();
                            } catch (Exception e) {
                                // Any exception from replacing the interstitial through starting
                                // the load ends the request as internal error.
                                e.printStackTrace();
                                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                            }
                        }
                    }
                }
            }
        }
    }

    // Show the interstitial if it has finished loading
    @Keep
    @Override
    public void showInterstitial() {
        // A call before the load completes, or after a cleanup set the field to null, does nothing
        // and reports nothing to AdMob.
        if (interstitial != null && interstitial.isAdLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Releases the banner, then empties the container, then frees the interstitial. Each step
     * catches its own exception, so a failure in one does not skip the rest, though a failed step
     * leaves its field set.
     */
    @Keep
    @Override
    public void onDestroy() {
        if (banner != null) {
            try {
                banner.disableAutoRefresh();
                banner.destroy();
                banner = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With relativeLayout null, a banner load callback still pending will not report the
        // container to AdMob.
        if (relativeLayout != null) {
            try {
                relativeLayout.removeAllViews();
                relativeLayout = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The interstitial is freed too, unless it is showing.
        if (interstitial != null && !interstitialShowing) {
            try {
                interstitial.destroy();
                interstitial = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The pause and resume hooks are empty; neither ad is paused or resumed here.
     */
    @Keep
    @Override
    public void onPause() {
    }

    @Keep
    @Override
    public void onResume() {
    }
}
