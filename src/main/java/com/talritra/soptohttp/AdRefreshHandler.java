/*
 * Drives a periodic banner refresh for one ad view, which is AdMob, Facebook or Amazon depending
 * on the constructor used. The view is held weakly, and a single delayed message (what 4) loops
 * through handleMessage. Each loop requests an ad only while the main activity is resumed (state 5
 * or higher) and the network is up. Unforced requests also need the view to be visible and at
 * least 15 seconds since the last request for that network. The last-request times are static, so
 * every handler for the same network shares the 15-second gap.
 */
package com.talritra.soptohttp;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import java.lang.ref.WeakReference;

final class AdRefreshHandler extends Handler {

    /**
     * Set through the package-visible listener field; it is called just before each ad load that
     * passes the checks.
     */
    interface RefreshListener {
        void onRequest();
    }

    RefreshListener listener;

    /**
     * The default of 30 seconds is kept whenever a constructor gets a non-positive interval.
     */
    private long refreshIntervalMs = 30000;
    /**
     * These start at 0, so the first request's gap equals the elapsed time since boot. That same
     * value is what the Banner_Requested event reports.
     */
    static long lastAdMobRequestTime = 0;
    static long lastFacebookRequestTime = 0;
    static long lastAmazonRequestTime = 0;
    static long lastGenericRequestTime = 0;

    /**
     * Weak references let the views be collected even while a refresh message is pending; a
     * cleared reference makes requestAd do nothing.
     */
    private WeakReference<AdView> facebookViewRef;
    private WeakReference<com.google.android.gms.ads.AdView> adMobViewRef;
    private WeakReference<AdLayout> amazonLayoutRef;

    private AdRequest adRequest;
    private AdTargetingOptions targetingOptions;

    /**
     * Each constructor sets exactly one view reference, so requestAd follows only that network's
     * branch.
     */
    AdRefreshHandler(final AdLayout amazonAdLayout, final AdTargetingOptions targetingOptions, final long refreshIntervalMs) {
        this.targetingOptions = targetingOptions;
        if (refreshIntervalMs > 0) {
            this.refreshIntervalMs = refreshIntervalMs;
        }
        amazonLayoutRef = new WeakReference<AdLayout>(amazonAdLayout);
    }

    AdRefreshHandler(final AdView facebookAdView, final long refreshIntervalMs) {
        if (refreshIntervalMs > 0) {
            this.refreshIntervalMs = refreshIntervalMs;
        }
        facebookViewRef = new WeakReference<AdView>(facebookAdView);
    }

    AdRefreshHandler(final com.google.android.gms.ads.AdView adMobAdView, final AdRequest adRequest, final long refreshIntervalMs) {
        this.adRequest = adRequest;
        if (refreshIntervalMs > 0) {
            this.refreshIntervalMs = refreshIntervalMs;
        }
        adMobViewRef = new WeakReference<com.google.android.gms.ads.AdView>(adMobAdView);
    }

    /**
     * A forced request skips the 15-second gap, the visibility check and the resumed check. Only
     * the first non-null reference is used.
     */
    private void requestAd(boolean force) {
        // Example: if the last AdMob request was at elapsedRealtime 100000 and it is now 110000,
        // the gap is 10000 ms, under 15000, so an unforced call skips. A forced call loads anyway.
        if (adMobViewRef != null) {
            final com.google.android.gms.ads.AdView view = adMobViewRef.get();
            if (view != null
                    && (force || SystemClock.elapsedRealtime() - lastAdMobRequestTime >= 1000 * 15)
                    && (force || (view.getVisibility() == View.VISIBLE && SopToHttpApplication.getInstance().mainActivityState >= 5))) {
                if (listener != null) {
                    listener.onRequest();
                }
                // The event is sent before the timestamp is updated, so its value is the gap since
                // the previous request.
                AppUtils.sendEvent("Admob", "Banner_Requested", "App", SystemClock.elapsedRealtime() - lastAdMobRequestTime);
                lastAdMobRequestTime = SystemClock.elapsedRealtime();
                try {
                    view.loadAd(adRequest);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (facebookViewRef != null) {
            AdView view = facebookViewRef.get();
            if (view != null
                    && (force || SystemClock.elapsedRealtime() - lastFacebookRequestTime >= 1000 * 15)
                    && (force || view.getVisibility() == View.VISIBLE && SopToHttpApplication.getInstance().mainActivityState >= 5)) {
                if (listener != null) {
                    listener.onRequest();
                }
                AppUtils.sendEvent("FacebookAudience", "Banner_Requested", "App", SystemClock.elapsedRealtime() - lastFacebookRequestTime);
                lastFacebookRequestTime = SystemClock.elapsedRealtime();
                try {
                    // Auto refresh is turned off after each load, so new Facebook requests come
                    // only from this handler's timer or a forced refresh.
                    view.loadAd();
                    view.disableAutoRefresh();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (amazonLayoutRef != null) {
            final AdLayout view = amazonLayoutRef.get();
            if (view != null
                    && (force || SystemClock.elapsedRealtime() - lastAmazonRequestTime >= 1000 * 15)
                    && (force || view.getVisibility() == View.VISIBLE && SopToHttpApplication.getInstance().mainActivityState >= 5)) {
                if (listener != null) {
                    listener.onRequest();
                }
                AppUtils.sendEvent("AmazonAds", "Banner_Requested", "App", SystemClock.elapsedRealtime() - lastAmazonRequestTime);
                lastAmazonRequestTime = SystemClock.elapsedRealtime();
                try {
                    view.loadAd(targetingOptions);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clearing pending messages first keeps at most one refresh message queued. Calling this
     * repeatedly restarts the full interval each time.
     */
    final void scheduleRefresh() {
        removeMessages(4);
        sendEmptyMessageDelayed(4, refreshIntervalMs);
    }

    final void refreshNow() {
        removeMessages(4);
        requestAd(true);
        // A forced request still happens while the main screen is not resumed, but it won't start
        // the timer.
        if (SopToHttpApplication.getInstance().mainActivityState >= 5) {
            scheduleRefresh();
        }
    }

    @Override
    public final void handleMessage(final Message message) {
        switch (message.what) {
            case 4:
                // This drops any duplicate message before a new one is queued below.
                removeMessages(4);
                // While the main screen is not resumed the loop ends and is not rescheduled. Without a
                // network, the request is skipped but the timer keeps going.
                if (SopToHttpApplication.getInstance().mainActivityState >= 5) {
                    if (AppUtils.isNetworkConnected(SopToHttpApplication.getInstance())) {
                        requestAd(false);
                    }
                    sendEmptyMessageDelayed(4, refreshIntervalMs);
                }
                break;
            default:
                break;
        }
    }
}
