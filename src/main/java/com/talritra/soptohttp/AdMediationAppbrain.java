/*
 * Bridges AdMob custom-event requests to the AppBrain SDK for banners and interstitials. Each
 * request checks the listener and context, asks the application to initialise AppBrain, and only
 * then builds the SDK objects and attaches callbacks that forward outcomes to the AdMob listener
 * and send analytics events. Banner callbacks are reposted to the main thread through a shared
 * handler, while interstitial callbacks call the listener directly. requestInterstitialAd stores
 * the context, listener and interstitial in fields that showInterstitial reads later, so a show
 * has no effect until a request has created the interstitial.
 */
package com.talritra.soptohttp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.appbrain.a_2;
import com.appbrain.e_2;
import com.appbrain.g_2;
import com.appbrain.h_2;
import com.appbrain.i_2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * Admob custom event that mediates AppBrain banner and interstitial ads.
 */
public class AdMediationAppbrain implements CustomEventBanner, CustomEventInterstitial {
    /**
     * Log tag built from the simple class name; every use in this class sits behind a
     * BuildConfig.DEBUG check, so release builds never log with it.
     */
    private static final String tag = AdMediationAppbrain.class.getSimpleName();
    /**
     * Static, so every instance shares it; posting through it makes the banner listener calls run
     * on the main thread, whatever thread the SDK callback arrives on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by requestInterstitialAd and read by showInterstitial; it stays null when the request
     * ended early, and a show is then a no-op.
     */
    private h_2 interstitial;
    /**
     * Context of the latest interstitial request, passed back to the interstitial when showing.
     */
    private Context context = null;
    /**
     * Kept so that showInterstitial can still report opened and closed to AdMob when showing
     * fails.
     */
    private CustomEventInterstitialListener interstitialListener = null;

    /**
     * Builds an AppBrain banner inside a full-width container and reports the container once the
     * banner listener signals a result. A null context or a failed AppBrain initialisation fails
     * at once with internal error, and with a null listener the method does nothing at all.
     */
    @Keep
    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, final String serverParameter, final AdSize adSize, final MediationAdRequest mediationAdRequest, final Bundle customParameters) {
        // adSize, mediationAdRequest, customParameters and serverParameter are not used

        if (listener != null) {
            if (context == null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            } else {
                // The context is cast to Activity to reach the app's SopToHttpApplication; when
                // initAppBrain returns false the request ends with internal error and no views are
                // created.
                if (!((SopToHttpApplication) ((Activity) context).getApplication()).initAppBrain()) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                } else {
                    final e_2 appBrainBanner = new e_2(context);
                    appBrainBanner.setIsMediatedBanner$2598ce09("admob");
                    // The ad id comes from a fixed string, not from serverParameter, so every
                    // mediated banner uses the same id.
                    appBrainBanner.setAdId(a_2.a("ban-212997"));

                    // The container, not the banner, is the view later handed to onAdLoaded; the
                    // banner is pinned to its bottom centre at full width and wrapped height.
                    final RelativeLayout container = new RelativeLayout(context);
                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    container.addView(appBrainBanner, params);

                    // Each callback sends its analytics event at once on the calling thread, but
                    // posts the listener call to mainHandler.
                    appBrainBanner.setBannerListener(new g_2() {
                        @Override
                        public void a() {
                            if (BuildConfig.DEBUG) Log.d(tag, "AdMediationAppbrain Banner_Clicked");
                            AppUtils.sendEvent("Appbrain", "Banner_Clicked", "Admob_mediation", null);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdClicked();
                                }
                            });
                        }

                        @Override
                        public void a(boolean loaded) {
                            // true forwards the container as loaded; false is reported as no fill,
                            // so every failure from this listener reaches AdMob as an empty
                            // inventory rather than an error.
                            if (loaded) {
                                if (BuildConfig.DEBUG) Log.d(tag, "AdMediationAppbrain Banner_Showed");
                                AppUtils.sendEvent("Appbrain", "Banner_Showed", "Admob_mediation", null);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onAdLoaded(container);
                                    }
                                });
                            } else {
                                if (BuildConfig.DEBUG) Log.d(tag, "AdMediationAppbrain Banner_Error");
                                AppUtils.sendEvent("Appbrain", "Banner_Error", "Admob_mediation No ad available", null);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                                    }
                                });
                            }
                        }
                    });

                    // The request event is sent after the listener is attached and just before
                    // appBrainBanner.a() is called.
                    AppUtils.sendEvent("Appbrain", "Banner_Requested", "Admob_mediation", null);
                    appBrainBanner.a();
                }
            }
        }
    }

    /**
     * The lifecycle hooks here are empty: nothing held by this instance is released, paused or
     * resumed.
     */
    @Keep
    @Override
    public void onDestroy() {
    }

    @Keep
    @Override
    public void onPause() {
    }

    @Keep
    @Override
    public void onResume() {
    }

    /**
     * Stores the context and listener before initialising AppBrain, so even a failed init leaves
     * them set for showInterstitial. A null context fails without storing anything.
     */
    @Keep
    @Override
    public void requestInterstitialAd(final Context context, final CustomEventInterstitialListener listener, final String placeId, final MediationAdRequest mediationAdRequest, final Bundle customParameters) {
        // mediationAdRequest and customParameters are not used

        if (listener != null) {
            if (context == null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            } else {
                this.context = context;
                interstitialListener = listener;
                if (!((SopToHttpApplication) ((Activity) context).getApplication()).initAppBrain()) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                } else {
                    // A null or empty placeId selects the fixed default id; any other value is
                    // passed to a_2.a as it is.
                    final a_2 adId = TextUtils.isEmpty(placeId) ? a_2.a("int-2367d4") : a_2.a(placeId);

                    interstitial = new h_2();
                    interstitial.a(adId);
                    interstitial.a("admob_int");
                    // Unlike the banner path, these callbacks call the AdMob listener directly,
                    // without posting to mainHandler, and send the analytics event afterwards.
                    interstitial.a(new i_2() {
                        @Override
                        public void d() {
                            if (BuildConfig.DEBUG) Log.d(tag, "AdMediationAppbrain Interstitial_Loaded");
                            listener.onAdLoaded();

                            AppUtils.sendEvent("Appbrain", "Interstitial_Loaded", "Admob_mediation", null);
                        }

                        @Override
                        public void a() {
                            if (BuildConfig.DEBUG) Log.d(tag, "AdMediationAppbrain Interstitial_Showed");
                            listener.onAdOpened();

                            AppUtils.sendEvent("Appbrain", "Interstitial_Showed", "Admob_mediation", null);
                        }

                        @Override
                        public void b() {
                            if (BuildConfig.DEBUG) Log.d(tag, "AdMediationAppbrain Interstitial_Clicked");
                            listener.onAdClicked();

                            AppUtils.sendEvent("Appbrain", "Interstitial_Clicked", "Admob_mediation", null);
                        }

                        @Override
                        public void c() {
                            if (BuildConfig.DEBUG) Log.d(tag, "AdMediationAppbrain Interstitial_Closed");
                            listener.onAdClosed();

                            AppUtils.sendEvent("Appbrain", "Interstitial_Closed", "Admob_mediation", null);
                        }

                        @Override
                        public void a(final i_2.a errorCode) {
                            if (BuildConfig.DEBUG) Log.d(tag, "AdMediationAppbrain Interstitial_Error => " + errorCode.toString());
                            // The error at ordinal 1 is reported as no fill (3), every other one as internal error (0)
                            listener.onAdFailedToLoad(errorCode.ordinal() == 1 ? AdRequest.ERROR_CODE_NO_FILL : AdRequest.ERROR_CODE_INTERNAL_ERROR);

                            AppUtils.sendEvent("Appbrain", "Interstitial_Error", "Admob_mediation " + errorCode.toString(), null);
                        }
                    });
                    interstitial.a(context);

                    // Here the request event is logged after interstitial.a(context), the reverse
                    // of the order in the banner path.
                    AppUtils.sendEvent("Appbrain", "Interstitial_Requested", "Admob_mediation", null);
                }
            }
        }
    }

    /**
     * Does nothing when no interstitial was created; when interstitial.a(context, false) returns
     * false it logs a failed show and, if a listener is stored, calls onAdOpened and then
     * onAdClosed in that order, so AdMob sees a complete open and close cycle.
     */
    @Keep
    @Override
    public void showInterstitial() {
        if (interstitial != null && !interstitial.a(context, false)) {
            AppUtils.sendEvent("Appbrain", "Interstitial_Error", "Admob_mediation Show failed", null);

            // Show failed: report the ad as opened and closed
            if (interstitialListener != null) {
                interstitialListener.onAdOpened();
                interstitialListener.onAdClosed();
            }
        }
    }
}
