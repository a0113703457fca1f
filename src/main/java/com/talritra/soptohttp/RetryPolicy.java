/*
 * Loads and shows one interstitial for a placement. The constructor reads the network order.
 * load() starts the network at networkIndex with a listener that calls back into onLoaded or
 * onLoadFailed, and a failure advances the index and loads again until an ad is loaded or the
 * order is used up. Once isLoaded() is true, the caller calls show(), which sets running until the
 * SDK reports a close or a failed show. onClosed records the time, counts the view and calls
 * listener.onDismissed. destroy() sets cancelled so that any later SDK callback changes nothing.
 */
package com.talritra.soptohttp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.appbrain.a_2;
import com.appbrain.h_2;
import com.appbrain.i_2;
import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;

/**
 * An interstitial for one placement (1 and 3 the status window, 2 the main screen, 4 the status
 * window's last chance on finish): loads the networks of loadNetworkOrder one after the other
 * until one has an ad, shows it and tells the listener how it ended. Network ids: 1 AdMob,
 * 3 Millennial Media, 4 AppBrain, 7 Facebook; any other id counts as a failure.
 */
final class RetryPolicy {
    /**
     * Used as the event name for caught exceptions and for the failure of a network that could not
     * be started.
     */
    private static final String TAG = RetryPolicy.class.getSimpleName();

    /**
     * onDismissed follows a shown ad's close; onFailed follows a failed show, or every network
     * failing to load.
     */
    interface Listener {
        void onDismissed();

        void onFailed(String message);
    }

    /**
     * System time of the last close of any interstitial; the status window keeps a minimum
     * interval from it.
     */
    static long lastShownTime = 0;

    private final Activity activity;
    /**
     * Read once in the constructor; unlike the banner's order it never changes for this instance.
     */
    private final int[] networks;
    /**
     * Each load captures its value as index, and callbacks compare that with the current value to
     * tell whether they are stale.
     */
    private int networkIndex = 0;
    /**
     * Set only by onLoaded; cleared by load, show, destroy, an expired Millennial ad and the final
     * load failure.
     */
    private boolean loaded = false;

    private InterstitialAd adMobInterstitial = null;
    private com.millennialmedia.InterstitialAd millennialInterstitial = null;
    private h_2 appBrainInterstitial = null;
    private com.facebook.ads.InterstitialAd facebookInterstitial = null;

    /**
     * May stay null; outcomes are then seen only in the analytics events.
     */
    Listener listener = null;
    final int placement;
    /**
     * Set by request(), which load() calls if nobody did first.
     */
    boolean requested = false;
    /**
     * elapsedRealtime of request().
     */
    long requestTime = 0;
    /**
     * Set only by onClosed, so a show that failed leaves it false.
     */
    boolean wasShown = false;
    /**
     * running, startTime, cancelled and finished are read by SopcastService on its own thread.
     */
    volatile boolean running = false;
    volatile long startTime = 0;
    volatile boolean cancelled = false;
    volatile boolean finished = false;

    /**
     * With preload the first network starts loading at once (the status window's placement 1 on
     * create); otherwise load() starts it.
     */
    RetryPolicy(Activity activity, int placement, boolean preload) {
        this.activity = activity;
        this.placement = placement;
        networks = loadNetworkOrder(activity, placement, true);
        if (preload) {
            load();
        }
    }

    /**
     * The order comes from "prefInterstitialAdNetwork" + placement ("1,7,4", set by remote
     * config), else the built-in one: AppBrain alone for placement 4, AdMob then AppBrain for the
     * others. An entry that does not parse is left out. With enabledOnly, Millennial Media and
     * AppBrain are left out while prefMillennialMInterstitialDisabled or
     * prefAppbrainInterstitialDisabled is set; the app start passes false as it checks those
     * itself.
     */
    static int[] loadNetworkOrder(Context context, int placement, boolean enabledOnly) {
        // Each placement has its own remote order key, e.g. placement 2 reads
        // prefInterstitialAdNetwork2.
        final String key = "prefInterstitialAdNetwork" + placement;
        // Both flags stay false when enabledOnly is false, so nothing is filtered.
        final boolean millennialDisabled = enabledOnly && AppUtils.getPreferencesForKey("prefMillennialMInterstitialDisabled").getBoolean("prefMillennialMInterstitialDisabled", false);
        final boolean appbrainDisabled = enabledOnly && AppUtils.getPreferencesForKey("prefAppbrainInterstitialDisabled").getBoolean("prefAppbrainInterstitialDisabled", false);
        // Default order: placement 4 gives {4} and others {1,4}; with AppBrain disabled these
        // become {} and {1}, and an empty order makes load() call onFailed at once.
        String[] items = AppUtils.getPreferencesForKey(key).getString(key, placement == 4 ? "4" : "1,4").split(",");
        int[] networks = new int[items.length];
        int count = 0;
        for (String item : items) {
            try {
                int network = Integer.parseInt(item.trim());
                // Only ids 3 and 4 can be filtered; any other parsed id is kept, even one load()
                // does not know.
                if (!(network == 3 && millennialDisabled) && !(network == 4 && appbrainDisabled)) {
                    networks[count++] = network;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Trims the array to the kept entries.
        return Arrays.copyOf(networks, count);
    }

    /**
     * No wait without a no-fill failure; each one adds five minutes after the last attempt, e.g.
     * the 10 that a status window closed before Facebook's ad showed adds wait 50 minutes.
     */
    static boolean shouldBackoff(long sinceLastAttempt, int failedCount) {
        return failedCount > 0 && sinceLastAttempt < failedCount * 300000L;
    }

    /**
     * The MoPub interstitial unit for the activity's orientation.
     */
    static String getPlacementIdForOrientation(Activity activity) {
        // Any orientation other than portrait, including an undefined one, gets the landscape
        // unit.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? "YOUR_MOPUB_INTERSTITIAL_PORTRAIT_AD_UNIT_ID" : "YOUR_MOPUB_INTERSTITIAL_LANDSCAPE_AD_UNIT_ID";
    }

    void request() {
        // requestTime is the start of the latency sent with Interstitial_Loaded.
        requested = true;
        requestTime = SystemClock.elapsedRealtime();
    }

    boolean isLoaded() {
        return loaded;
    }

    /**
     * True from show() until the ad closes or fails to show.
     */
    boolean isShowing() {
        return running;
    }

    /**
     * The network being loaded or loaded; 0 once every network has failed.
     */
    int getNetwork() {
        // Stays on the network that loaded, so show() knows which SDK object to use.
        return networkIndex < networks.length ? networks[networkIndex] : 0;
    }

    /**
     * Loads the current network's interstitial, marking the request first if nobody did; a
     * failure goes on to the next network, and listener.onFailed follows when none is left.
     */
    void load() {
        if (!requested) {
            request();
        }
        // Cleared before each attempt so that an earlier network's result is not taken for this
        // one.
        loaded = false;
        // After destroy() no further request is made.
        if (cancelled) {
            return;
        }
        // Reached when the order is empty or already used up.
        if (networkIndex >= networks.length) {
            if (listener != null) {
                listener.onFailed("No network left for placement " + placement);
            }
            return;
        }
        final SopToHttpApplication app = (SopToHttpApplication) activity.getApplication();
        // The same prefs object is captured by the Facebook listener below to keep the failure
        // count.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final int network = networks[networkIndex];
        // Captured per attempt; onLoaded and onLoadFailed drop callbacks whose index is no longer
        // networkIndex.
        final int index = networkIndex;
        try {
            switch (network) {
                case 1:
                    if (!app.initAdMob()) {
                        break;
                    }
                    // A new AdMob interstitial for every load, replacing any earlier one.
                    adMobInterstitial = new InterstitialAd(activity);
                    adMobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
                    adMobInterstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            onLoaded(index, "Admob");
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            onLoadFailed(index, "Admob", "error " + errorCode);
                        }

                        @Override
                        public void onAdOpened() {
                            onOpened("Admob");
                        }

                        @Override
                        public void onAdClosed() {
                            onClosed("Admob");
                        }

                        @Override
                        public void onAdLeftApplication() {
                            onClicked("Admob");
                        }
                    });
                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (AppUtils.getPreferencesForKey("prefAdTestMode").getBoolean("prefAdTestMode", false)) {
                        AdTestDevices.addTestDevices(builder);
                    }
                    // Test devices are added only while prefAdTestMode is set, as for the banner.
                    AppUtils.sendEvent("Admob", "Interstitial_Requested", "App", null);
                    adMobInterstitial.loadAd(builder.build());
                    return;
                case 3:
                    if (!app.initMillennialMedia()) {
                        break;
                    }
                    // A new Millennial instance per load, like AdMob.
                    millennialInterstitial = com.millennialmedia.InterstitialAd.createInstance("YOUR_MILLENNIAL_INTERSTITIAL_PLACEMENT_ID");
                    millennialInterstitial.setListener(new com.millennialmedia.InterstitialAd.InterstitialListener() {
                        @Override
                        public void onLoaded(com.millennialmedia.InterstitialAd interstitialAd) {
                            RetryPolicy.this.onLoaded(index, "MillennialMedia");
                        }

                        @Override
                        public void onLoadFailed(com.millennialmedia.InterstitialAd interstitialAd, com.millennialmedia.InterstitialAd.InterstitialErrorStatus errorStatus) {
                            // 203: an ad was already loaded
                            if (errorStatus.getErrorCode() == 203) {
                                RetryPolicy.this.onLoaded(index, "MillennialMedia");
                            } else {
                                RetryPolicy.this.onLoadFailed(index, "MillennialMedia", errorStatus.toString());
                            }
                        }

                        @Override
                        public void onShown(com.millennialmedia.InterstitialAd interstitialAd) {
                            onOpened("MillennialMedia");
                        }

                        @Override
                        public void onShowFailed(com.millennialmedia.InterstitialAd interstitialAd, com.millennialmedia.InterstitialAd.InterstitialErrorStatus errorStatus) {
                            RetryPolicy.this.onShowFailed("MillennialMedia", errorStatus.toString());
                        }

                        @Override
                        public void onClosed(com.millennialmedia.InterstitialAd interstitialAd) {
                            RetryPolicy.this.onClosed("MillennialMedia");
                        }

                        @Override
                        public void onClicked(com.millennialmedia.InterstitialAd interstitialAd) {
                            RetryPolicy.this.onClicked("MillennialMedia");
                        }

                        @Override
                        public void onAdLeftApplication(com.millennialmedia.InterstitialAd interstitialAd) {
                        }

                        @Override
                        public void onExpired(com.millennialmedia.InterstitialAd interstitialAd) {
                            // An expired ad is no longer loaded, so a later show() has wasLoaded
                            // false and ends in onShowFailed with "No ad loaded".
                            loaded = false;
                        }
                    });
                    AppUtils.sendEvent("MillennialMedia", "Interstitial_Requested", "App", null);
                    millennialInterstitial.load(activity, null);
                    return;
                case 4:
                    if (!app.initAppBrain()) {
                        break;
                    }
                    // The AppBrain object is made by the same helper that show() uses when nothing
                    // was preloaded.
                    appBrainInterstitial = newAppBrainInterstitial(index);
                    AppUtils.sendEvent("Appbrain", "Interstitial_Requested", "App", null);
                    appBrainInterstitial.a(activity);
                    return;
                case 7:
                    // Facebook's no-fill failures of this placement hold it back (prefFANFailed_)
                    if (!app.initFacebookAds() || shouldBackoff(System.currentTimeMillis() - prefs.getLong("prefFANAttempt_" + placement, 0), prefs.getInt("prefFANFailed_" + placement, 0))) {
                        break;
                    }
                    facebookInterstitial = new com.facebook.ads.InterstitialAd(activity, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
                    facebookInterstitial.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                            onOpened("FacebookAudience");
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            onClosed("FacebookAudience");
                        }

                        @Override
                        public void onError(Ad ad, com.facebook.ads.AdError adError) {
                            // Only this error code adds to the counter that shouldBackoff reads;
                            // other errors move on without adding to it.
                            if (adError.getErrorCode() == 1001) {
                                prefs.edit().putInt("prefFANFailed_" + placement, prefs.getInt("prefFANFailed_" + placement, 0) + 1).apply();
                            }
                            onLoadFailed(index, "FacebookAudience", adError.getErrorMessage());
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // A fill clears the count, so the next load has no wait.
                            prefs.edit().remove("prefFANFailed_" + placement).apply();
                            onLoaded(index, "FacebookAudience");
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            onClicked("FacebookAudience");
                        }
                    });
                    // Saved before the request, so the backoff is measured from the attempt rather
                    // than from its result.
                    prefs.edit().putLong("prefFANAttempt_" + placement, System.currentTimeMillis()).apply();
                    AppUtils.sendEvent("FacebookAudience", "Interstitial_Requested", "App", null);
                    facebookInterstitial.loadAd();
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.sendEvent("Error", TAG, AppUtils.getStackTraceString(e), null);
        }
        // Reached only by a break or an exception; onLoadFailed advances and loads the next
        // network, so networks that fail at once are tried in a synchronous chain.
        onLoadFailed(index, TAG, "Network " + network + " not loaded");
    }

    /**
     * Made for a load, or by show() for AppBrain's interstitial without a preload.
     */
    private h_2 newAppBrainInterstitial(final int index) {
        final h_2 interstitial = new h_2();
        interstitial.a(a_2.a("int-2367d4"));
        interstitial.a(new i_2() {
            @Override
            public void d() {
                onLoaded(index, "Appbrain");
            }

            @Override
            public void a() {
                onOpened("Appbrain");
            }

            @Override
            public void b() {
                onClicked("Appbrain");
            }

            @Override
            public void c() {
                onClosed("Appbrain");
            }

            @Override
            public void a(final i_2.a errorCode) {
                onLoadFailed(index, "Appbrain", errorCode.toString());
            }
        });
        return interstitial;
    }

    /**
     * Results of a load that is no longer the current one, of a destroyed ad, or that come while
     * an ad shows, are ignored.
     */
    private void onLoaded(int index, String name) {
        // E.g. with order {1,4}, after AdMob failed and index 1 is current, a late AdMob
        // onAdLoaded for index 0 is dropped.
        if (cancelled || index != networkIndex || running) {
            return;
        }
        loaded = true;
        AppUtils.sendEvent(name, "Interstitial_Loaded", "App", SystemClock.elapsedRealtime() - requestTime);
    }

    private void onLoadFailed(int index, String name, String message) {
        if (cancelled || index != networkIndex || running) {
            return;
        }
        // Each failure is reported before moving on, so one request can log several errors.
        AppUtils.sendEvent(name, "Interstitial_Error", "App " + message, null);
        networkIndex++;
        // load() runs again straight away; it may itself fail at once and come back here with the
        // next index.
        if (networkIndex < networks.length) {
            load();
        } else {
            // Last network failed: networkIndex now equals networks.length and getNetwork returns
            // 0.
            loaded = false;
            if (listener != null) {
                listener.onFailed(message);
            }
        }
    }

    private void onOpened(String name) {
        // Only an event; running was already set by show().
        AppUtils.sendEvent(name, "Interstitial_Showed", "App", null);
    }

    private void onClicked(String name) {
        AppUtils.sendEvent(name, "Interstitial_Clicked", "App", null);
        // Counted in the default SharedPreferences, like views.
        addToCount("prefInterstitialClicks");
    }

    private void onClosed(String name) {
        // Only a close after show() counts, and only once, since running is cleared here.
        if (!running) {
            return;
        }
        running = false;
        wasShown = true;
        finished = true;
        // Wall-clock time is used here because it is saved and compared across restarts, while
        // requestTime and startTime use elapsedRealtime for durations.
        lastShownTime = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putLong("prefInterstitialLastTimestamp", lastShownTime).apply();
        addToCount("prefInterstitialViews");
        AppUtils.sendEvent(name, "Interstitial_Closed", "App", SystemClock.elapsedRealtime() - startTime);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    private void onShowFailed(String name, String message) {
        // Like onClosed, acts only while running; it sets neither wasShown nor finished and does
        // not move on to another network.
        if (!running) {
            return;
        }
        running = false;
        AppUtils.sendEvent(name, "Interstitial_Show_Failed", "App " + message, null);
        if (listener != null) {
            listener.onFailed(message);
        }
    }

    private void addToCount(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        prefs.edit().putLong(key, prefs.getLong(key, 0) + 1).apply();
    }

    /**
     * Shows the loaded ad, or AppBrain's without a preload while AppBrain is the current network.
     */
    void show() {
        // Read before loaded is cleared, as it picks which SDK object shows.
        final int network = getNetwork();
        final boolean wasLoaded = loaded;
        // Cleared so one load is shown at most once.
        loaded = false;
        // Set before the SDK call, because onClosed and onShowFailed ignore callbacks while
        // running is false.
        running = true;
        startTime = SystemClock.elapsedRealtime();
        try {
            if (wasLoaded && network == 1) {
                adMobInterstitial.show();
            } else if (wasLoaded && network == 3) {
                millennialInterstitial.show(activity, null);
            } else if (wasLoaded && network == 7) {
                // Facebook reports a refused show by returning false, which is turned into a
                // failure.
                if (!facebookInterstitial.show()) {
                    onShowFailed("FacebookAudience", "Show failed");
                }
            } else if (network == 4) {
                if (appBrainInterstitial == null) {
                    appBrainInterstitial = newAppBrainInterstitial(networkIndex);
                }
                if (!appBrainInterstitial.a(activity, false)) {
                    onShowFailed("Appbrain", "Show failed");
                }
            } else {
                // Any other case, e.g. nothing loaded, or getNetwork 0 after every network failed.
                onShowFailed(TAG, "No ad loaded (network " + network + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception from an SDK show ends the show as a failure.
            onShowFailed(TAG, e.toString());
        }
    }

    /**
     * Releases the ads; later SDK answers are ignored.
     */
    void destroy() {
        // Set first, so callbacks during or after the teardown are ignored by load, onLoaded and
        // onLoadFailed.
        cancelled = true;
        loaded = false;
        // Only the Facebook object is destroyed here; the others are just released by clearing the
        // fields.
        if (facebookInterstitial != null) {
            try {
                facebookInterstitial.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        adMobInterstitial = null;
        millennialInterstitial = null;
        appBrainInterstitial = null;
        facebookInterstitial = null;
    }
}
