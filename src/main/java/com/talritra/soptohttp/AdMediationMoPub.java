/*
 * Bridges AdMob custom-event mediation to MoPub banners and interstitials. Each request method
 * checks its inputs, picks an ad unit id, and tests a per-unit backoff stored in default
 * SharedPreferences. If the request may proceed, it builds the MoPub object, records the attempt
 * time and starts the load. MoPub listener callbacks are forwarded to the AdMob listener, with
 * analytics events sent through AppUtils; the per-unit failure counter is cleared on a load and
 * raised on one error kind. The preferences field and the ad unit ids are set by the request
 * methods and read later by the listeners they install, which set interstitialShowing.
 * onDestroy releases both MoPub objects.
 */
package com.talritra.soptohttp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class AdMediationMoPub implements CustomEventBanner, CustomEventInterstitial {
    private static final String TAG = AdMediationMoPub.class.getSimpleName();
    /**
     * Main-looper handler shared by all instances, so delayed interstitial destruction always runs
     * on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private MoPubView bannerView = null;
    private MoPubInterstitial interstitialAd = null;
    private String interstitialAdUnitId;
    private String bannerAdUnitId;
    private SharedPreferences preferences;
    /**
     * Set true in onInterstitialShown and false in onInterstitialDismissed; the activity callbacks
     * check it so they leave an on-screen interstitial alive.
     */
    private boolean interstitialShowing = false;

    /**
     * Maps a MoPub error to an AdRequest load error code by the enum's ordinal position rather
     * than by constant, so the mapping depends on MoPubErrorCode's declaration order. Ordinal 1
     * gives NO_FILL, 2 gives INVALID_REQUEST and 7 gives NETWORK_ERROR; any other ordinal, for
     * example 3, keeps the INTERNAL_ERROR default.
     */
    static int toLoadErrorCode(final MoPubErrorCode moPubErrorCode) {
        int loadErrorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
        switch (moPubErrorCode.ordinal()) {
            case 1:
                loadErrorCode = AdRequest.ERROR_CODE_NO_FILL;
                break;
            case 2:
                loadErrorCode = AdRequest.ERROR_CODE_INVALID_REQUEST;
                break;
            case 7:
                loadErrorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
                break;
        }
        return loadErrorCode;
    }

    /**
     * Nulls the field only after destroy returns, so a throwing destroy leaves the reference in
     * place. It is reached from onDestroy, from the activity callbacks and from delayed runnables,
     * so it must accept an already-null field.
     */
    final void destroyInterstitial() {
        if (interstitialAd != null) {
            try {
                interstitialAd.destroy();
                interstitialAd = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Keep
    @Override
    public void onPause() {
    }

    @Keep
    @Override
    public void onResume() {
    }

    @Keep
    @Override
    public void onDestroy() {
        // The banner is released first and interstitial cleanup still runs below even if
        // destroying the banner throws.
        if (bannerView != null) {
            try {
                bannerView.destroy();
                bannerView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        destroyInterstitial();
    }

    /**
     * Banner
     */

    @Keep
    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, final String adUnitId,
                                final AdSize adSize, final MediationAdRequest mediationAdRequest,
                                final Bundle customEventExtras) {
        // With no listener there is nowhere to report a result, so the request is dropped
        // silently.
        if (listener == null) {
            return;
        }
        if (context == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        // Below API 16 every request is answered with NO_FILL and MoPub is never touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }
        // Kept in a field because the listener callbacks created below read it later to update the
        // failure counter.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int height = 50;
        bannerAdUnitId = adUnitId;
        // Picks the banner height in dp and, when AdMob passed no id, a fallback id. BANNER and
        // LARGE_BANNER keep height 50. LEADERBOARD uses 90. Any other size uses 90 if
        // AppUtils.isSizeFitting finds room for 728 by 450 on the activity, and 50 otherwise. That
        // branch casts context to Activity.
        if (BannerAdManager.sameSize(adSize, AdSize.BANNER) || BannerAdManager.sameSize(adSize, AdSize.LARGE_BANNER)) {
            if (TextUtils.isEmpty(bannerAdUnitId)) {
                bannerAdUnitId = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
            }
        } else if (BannerAdManager.sameSize(adSize, AdSize.LEADERBOARD)) {
            height = 90;
            if (TextUtils.isEmpty(bannerAdUnitId)) {
                bannerAdUnitId = "YOUR_MOPUB_LEADERBOARD_AD_UNIT_ID";
            }
        } else if (AppUtils.isSizeFitting((Activity) context, 728, 450)) {
            height = 90;
            if (TextUtils.isEmpty(bannerAdUnitId)) {
                bannerAdUnitId = "YOUR_MOPUB_LEADERBOARD_AD_UNIT_ID";
            }
        } else {
            if (TextUtils.isEmpty(bannerAdUnitId)) {
                bannerAdUnitId = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
            }
        }
        // Backoff state is keyed by ad unit id, so each unit backs off on its own. With no stored
        // attempt, lastAttempt is 0 and delta equals the current epoch time in milliseconds.
        final int failedCount = preferences.getInt("prefMoPubFailed_" + bannerAdUnitId, 0);
        final long lastAttempt = preferences.getLong("prefMoPubAttempt_" + bannerAdUnitId, 0);
        final long delta = System.currentTimeMillis() - lastAttempt;
        // A refused request records no attempt time, so the backoff window keeps counting from the
        // last real attempt.
        if (BannerAdManager.shouldBackoff(delta, failedCount)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            try {
                // Any exception from here through loadAd is reported to AdMob as INTERNAL_ERROR
                // instead of propagating.
                bannerView = new MoPubView(context);
                if (preferences.getBoolean("prefAdTestMode", false)) {
                    //Enable MoPub test mode
                    bannerView.setTesting(true);
                }
                bannerView.setAdUnitId(bannerAdUnitId);
                // Wraps the banner in a RelativeLayout at full width and dpToPx(height) tall,
                // pinned to the bottom centre. onAdLoaded hands this wrapper to AdMob, not the
                // MoPubView itself.
                final RelativeLayout adLayout = new RelativeLayout(context);
                final RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(height)); //Banner size height
                adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                adLayout.addView(bannerView, adParams);
                bannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
                    @Override
                    public void onBannerLoaded(MoPubView banner) {
                        // A successful load removes the failure count, so the next request for
                        // this unit is not held back by past failures.
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("prefMoPubFailed_" + bannerAdUnitId);
                        editor.apply();
                        AppUtils.sendEvent("MoPub", "Banner_Loaded", "Admob_mediation", null);
                        listener.onAdLoaded(adLayout);
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                        // Only the error with ordinal 1, the one toLoadErrorCode maps to NO_FILL,
                        // raises the count; for example, a stored count of 2 becomes 3. Other
                        // errors are reported but leave the count unchanged.
                        if (errorCode.ordinal() == 1) {
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("prefMoPubFailed_" + bannerAdUnitId, preferences.getInt("prefMoPubFailed_"
                                    + bannerAdUnitId, 0) + 1);
                            editor.apply();
                        }
                        AppUtils.sendEvent("MoPub", "Banner_Error", "Admob_mediation "
                                + errorCode.toString(), null);
                        listener.onAdFailedToLoad(toLoadErrorCode(errorCode));
                    }

                    @Override
                    public void onBannerExpanded(MoPubView banner) {
                        // MoPub's expand and collapse events are reported to AdMob as opened and
                        // closed.
                        AppUtils.sendEvent("MoPub", "Banner_Showed", "Admob_mediation", null);
                        listener.onAdOpened();
                    }

                    @Override
                    public void onBannerCollapsed(MoPubView banner) {
                        AppUtils.sendEvent("MoPub", "Banner_Closed", "Admob_mediation", null);
                        listener.onAdClosed();
                    }

                    @Override
                    public void onBannerClicked(MoPubView banner) {
                        AppUtils.sendEvent("MoPub", "Banner_Clicked", "Admob_mediation", null);
                        listener.onAdClicked();
                    }
                });
                // The attempt time is written before loadAd, so the next request measures its
                // delta from this call whether or not the load succeeds.
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("prefMoPubAttempt_" + bannerAdUnitId, System.currentTimeMillis());
                editor.apply();
                AppUtils.sendEvent("MoPub", "Banner_Requested", "Admob_mediation", null);
                bannerView.loadAd();
            } catch (Exception e) {
                e.printStackTrace();
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        }
    }

    /**
     * Interstitial
     */

    @Keep
    @Override
    public void requestInterstitialAd(final Context context, final CustomEventInterstitialListener listener,
                                      final String adUnitId, final MediationAdRequest mediationAdRequest,
                                      final Bundle customEventExtras) {
        // Same guard order as requestBannerAd: a silent return without a listener, INTERNAL_ERROR
        // for a null context, and NO_FILL below API 16.
        if (listener == null) {
            return;
        }
        if (context == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        interstitialAdUnitId = adUnitId;
        if (TextUtils.isEmpty(interstitialAdUnitId)) {
            // When AdMob passes no id, RetryPolicy picks one from the activity's orientation;
            // this casts context to Activity.
            interstitialAdUnitId = RetryPolicy.getPlacementIdForOrientation((Activity) context);
        }
        final int failedCount = preferences.getInt("prefMoPubFailed_" + interstitialAdUnitId, 0);
        final long lastAttempt = preferences.getLong("prefMoPubAttempt_" + interstitialAdUnitId, 0);
        final long delta = System.currentTimeMillis() - lastAttempt;
        // Uses RetryPolicy.shouldBackoff instead of the banner rule, but the preference key
        // prefixes are the same, so an id used for both ad types shares one counter and one
        // attempt time.
        if (RetryPolicy.shouldBackoff(delta, failedCount)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            // Registers a callback with a hosting MainActivity or StatusActivity that destroys the
            // interstitial unless it is showing. Other activities get no such callback.
            if (context instanceof MainActivity) {
                ((MainActivity) context).addListener(new Callback() {
                    @Override
                    public void onResult() {
                        if (!interstitialShowing) {
                            destroyInterstitial();
                        }
                    }
                });
            } else if (context instanceof StatusActivity) {
                ((StatusActivity) context).addListener(new Callback() {
                    @Override
                    public void onResult() {
                        if (!interstitialShowing) {
                            destroyInterstitial();
                        }
                    }
                });
            }
            try {
                interstitialAd = new MoPubInterstitial((Activity) context, interstitialAdUnitId);
                if (preferences.getBoolean("prefAdTestMode", false)) {
                    //Enable MoPub test mode
                    interstitialAd.setTesting(true);
                }
                interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("prefMoPubFailed_" + interstitialAdUnitId);
                        editor.apply();
                        AppUtils.sendEvent("MoPub", "Interstitial_Loaded", "Admob_mediation", null);
                        listener.onAdLoaded();
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial,
                                                     MoPubErrorCode errorCode) {
                        // Same counting rule as the banner: only ordinal 1 raises this unit's
                        // failure count.
                        if (errorCode.ordinal() == 1) {
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("prefMoPubFailed_" + interstitialAdUnitId, preferences.getInt("prefMoPubFailed_"
                                    + interstitialAdUnitId, 0) + 1);
                            editor.apply();
                        }
                        AppUtils.sendEvent("MoPub", "Interstitial_Error", "Admob_mediation "
                                + errorCode.toString(), null);
                        listener.onAdFailedToLoad(toLoadErrorCode(errorCode));
                        // The interstitial is destroyed 1000 ms later on the main thread only for
                        // a StatusActivity whose app.statusActivityState is 0 or a MainActivity whose
                        // app.mainActivityState is 0. In every other case it stays until an activity
                        // callback or onDestroy.
                        final SopToHttpApplication app = (SopToHttpApplication) ((Activity) context).getApplication();
                        if (context instanceof StatusActivity && app.statusActivityState == 0 || context instanceof MainActivity && app.mainActivityState == 0) {
                            MAIN_HANDLER.postDelayed(new Runnable() { //Destroy the interstitial after a short delay
                                @Override
                                public void run() {
                                    destroyInterstitial();
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                        AppUtils.sendEvent("MoPub", "Interstitial_Showed", "Admob_mediation", null);
                        // The flag is set before AdMob is told the ad opened, so an activity
                        // callback that fires during display keeps the ad.
                        interstitialShowing = true;
                        listener.onAdOpened();
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        AppUtils.sendEvent("MoPub", "Interstitial_Clicked", "Admob_mediation", null);
                        listener.onAdClicked();
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        AppUtils.sendEvent("MoPub", "Interstitial_Closed", "Admob_mediation", null);
                        // The flag is cleared before onAdClosed, so anything triggered by the
                        // close may destroy the ad.
                        interstitialShowing = false;
                        listener.onAdClosed();
                        // Same conditional delayed destroy as on failure, using the same two
                        // activity states.
                        final SopToHttpApplication app = (SopToHttpApplication) ((Activity) context).getApplication();
                        if (context instanceof StatusActivity && app.statusActivityState == 0 || context instanceof MainActivity && app.mainActivityState == 0) {
                            MAIN_HANDLER.postDelayed(new Runnable() { //Destroy the interstitial after a short delay
                                @Override
                                public void run() {
                                    destroyInterstitial();
                                }
                            }, 1000);
                        }
                    }
                });
                final SharedPreferences.Editor editor = preferences.edit();
                // The attempt is recorded before load, so backoff is measured from this request.
                editor.putLong("prefMoPubAttempt_" + interstitialAdUnitId, System.currentTimeMillis());
                editor.apply();
                AppUtils.sendEvent("MoPub", "Interstitial_Requested", "Admob_mediation", null);
                interstitialAd.load();
            } catch (Exception e) {
                e.printStackTrace();
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        }
    }

    @Keep
    @Override
    public void showInterstitial() {
        // Shows the ad only when it exists and has loaded; a call before the load finishes or
        // after destruction does nothing.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.show();
        }
    }

}
