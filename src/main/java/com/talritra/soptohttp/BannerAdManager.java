/*
 * Runs a banner waterfall for one screen. The constructor reads the network order. loadCurrent
 * hides every banner view and starts the network at networkIndex, and each SDK listener reports
 * back through onBannerLoaded, onBannerFailed or onBannerClicked. A failure from the current
 * network advances networkIndex and calls loadCurrent again, so the chain walks forward until a
 * network shows an ad or the order runs out. AdMob, Amazon and Facebook banners are re-requested
 * by an AdRefreshHandler that resumeAll and pauseAll start and stop with the screen. MoPub and
 * AppBrain are requested once per loadCurrent.
 */
package com.talritra.soptohttp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.appbrain.a_2;
import com.appbrain.e_2;
import com.appbrain.g_2;
import com.facebook.ads.Ad;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.millennialmedia.InlineAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Arrays;
import java.util.Random;

/**
 * The main screen's banner: tries the networks of loadNetworkOrder one after the other in the
 * adView container, one view per network, and goes on to the next after a failure. Network ids:
 * 1 AdMob, 2 MoPub, 4 AppBrain, 5 Amazon, 7 Facebook; 0 stands for no network and is passed
 * over, and any other id counts as a failure.
 */
final class BannerAdManager {
    /**
     * Used as the event name for caught exceptions and for the failure reported when a network
     * could not be started.
     */
    private static final String TAG = BannerAdManager.class.getSimpleName();

    private final Activity activity;
    private final RelativeLayout container;
    /**
     * Not final because reset() reads the order again; it may hold 0 entries, which loadCurrent
     * steps over.
     */
    private int[] networks;

    /**
     * Views are made on their network's first load and kept; MainActivity.onDestroy detaches and
     * destroys them.
     */
    com.google.android.gms.ads.AdView adMobView = null;
    e_2 appBrainBanner = null;
    AdLayout amazonAdLayout = null;
    AdView facebookAdView = null;
    MoPubView moPubView = null;
    /**
     * Refreshes the AdMob, Facebook or Amazon banner being shown; replaced when another network
     * loads.
     */
    AdRefreshHandler refreshHandler = null;
    /**
     * Position in networks; once it reaches networks.length every network has failed, nothing is
     * shown and currentNetwork returns 0.
     */
    int networkIndex = 0;
    /**
     * elapsedRealtime of the last banner request.
     */
    long lastLoadTime = 0;

    /**
     * Only reads the order; nothing is requested until loadCurrent is called.
     */
    BannerAdManager(Activity activity, RelativeLayout container) {
        this.activity = activity;
        this.container = container;
        networks = loadNetworkOrder();
    }

    /**
     * The order comes from prefBannerAdNetworkA ("1,7,4", set by remote config) for the share of
     * orders given by prefBannerRatio in percent (all when unset), else the built-in AdMob then
     * AppBrain. An entry that does not parse is left out.
     */
    static int[] loadNetworkOrder() {
        // A missing order is null and isEmpty treats it as empty, so the built-in order is used.
        String order = AppUtils.getPreferencesForKey("prefBannerAdNetworkA").getString("prefBannerAdNetworkA", null);
        int ratio = AppUtils.getPreferencesForKey("prefBannerRatio").getInt("prefBannerRatio", 100);
        // nextInt(100) gives 0 to 99, so the default ratio of 100 always keeps the remote order
        // and a ratio of 0 never does; with a ratio of 30, draws 30 to 99 (70 of 100) fall back to
        // "1,4".
        if (TextUtils.isEmpty(order) || new Random().nextInt(100) >= ratio) {
            order = "1,4";
        }
        // Entries are trimmed, so "1, 7" works; "1,x,7" or "1,,7" lose the bad or empty entry and
        // give {1,7}.
        String[] items = order.split(",");
        int[] networks = new int[items.length];
        int count = 0;
        for (String item : items) {
            try {
                networks[count] = Integer.parseInt(item.trim());
                count++;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Trims the array to the parsed entries; if none parse, the order is empty and loadCurrent
        // shows nothing.
        return Arrays.copyOf(networks, count);
    }

    /**
     * Counts the 0 entries before the first real network, e.g. {0,0,4} gives 2 and an all-zero
     * order gives its length.
     */
    int leadingZeroCount() {
        int count = 0;
        while (count < networks.length && networks[count] == 0) {
            count++;
        }
        return count;
    }

    /**
     * loadCurrent makes at most one view visible, and that view stays visible while its request is
     * pending, so true does not by itself mean an ad has loaded.
     */
    boolean isAnyBannerVisible() {
        return isVisible(adMobView) || isVisible(appBrainBanner) || isVisible(amazonAdLayout) || isVisible(facebookAdView) || isVisible(moPubView);
    }

    /**
     * A view that was never created counts as not visible.
     */
    private static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Starts again from the first network, with the order read anew.
     */
    void reset() {
        // Views already created are kept and reused; the next loadCurrent starts the new order
        // from its first network.
        networks = loadNetworkOrder();
        networkIndex = 0;
    }

    /**
     * loadCurrent never starts a 0 entry, so 0 here only means the order is used up, and any late
     * callback then fails the match and is ignored.
     */
    private int currentNetwork() {
        return networkIndex < networks.length ? networks[networkIndex] : 0;
    }

    /**
     * Hides every banner, then shows and loads the network at networkIndex; past the end of the
     * order nothing is shown.
     */
    void loadCurrent() {
        // Steps over 0 entries, e.g. {0,1} starts with AdMob at index 1.
        while (networkIndex < networks.length && networks[networkIndex] == 0) {
            networkIndex++;
        }
        // Hiding every view first keeps a late ad from a network that already failed out of sight.
        for (View view : new View[]{adMobView, appBrainBanner, amazonAdLayout, facebookAdView, moPubView}) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        // Removes pending refresh messages (the same message code pauseAll removes) and drops the
        // listener so the old handler no longer updates lastLoadTime.
        if (refreshHandler != null) {
            refreshHandler.removeMessages(4);
            refreshHandler.listener = null;
            refreshHandler = null;
        }
        // Order used up: every view stays hidden and nothing refreshes until reset.
        if (networkIndex >= networks.length) {
            return;
        }
        final SopToHttpApplication app = (SopToHttpApplication) activity.getApplication();
        final int network = networks[networkIndex];
        try {
            switch (network) {
                case 1:
                    // An SDK that does not initialise breaks out of the switch into the failure at
                    // the end, moving to the next network.
                    if (!app.initAdMob()) {
                        break;
                    }
                    // The view and its listener are made once and reused each time the order comes
                    // back to this network.
                    if (adMobView == null) {
                        adMobView = new com.google.android.gms.ads.AdView(activity);
                        adMobView.setAdSize(AdSize.SMART_BANNER);
                        adMobView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
                        adMobView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                onBannerLoaded(1, "Admob");
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                onBannerFailed(1, "Admob", "error " + errorCode);
                            }

                            @Override
                            public void onAdLeftApplication() {
                                onBannerClicked("Admob");
                            }
                        });
                        addView(adMobView);
                    }
                    // A fresh request is built on every pass; test devices are added only while
                    // prefAdTestMode is set.
                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (AppUtils.getPreferencesForKey("prefAdTestMode").getBoolean("prefAdTestMode", false)) {
                        AdTestDevices.addTestDevices(builder);
                    }
                    adMobView.setVisibility(View.VISIBLE);
                    // The first request goes out now and repeats every 30 000 ms; lastLoadTime is
                    // set by the handler's listener, not here.
                    startRefresh(new AdRefreshHandler(adMobView, builder.build(), 30000L));
                    return;
                case 2:
                    if (moPubView == null) {
                        moPubView = new MoPubView(activity);
                        if (AppUtils.getPreferencesForKey("prefAdTestMode").getBoolean("prefAdTestMode", false)) {
                            moPubView.setTesting(true);
                        }
                        // The leaderboard unit is picked once, when the view is made, where a 728
                        // by 450 dp area fits.
                        moPubView.setAdUnitId(AppUtils.isSizeFitting(activity, 728, 450) ? "YOUR_MOPUB_LEADERBOARD_AD_UNIT_ID" : "YOUR_MOPUB_BANNER_AD_UNIT_ID");
                        moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                            @Override
                            public void onBannerLoaded(MoPubView banner) {
                                BannerAdManager.this.onBannerLoaded(2, "MoPub");
                            }

                            @Override
                            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                                BannerAdManager.this.onBannerFailed(2, "MoPub", errorCode.toString());
                            }

                            @Override
                            public void onBannerClicked(MoPubView banner) {
                                BannerAdManager.this.onBannerClicked("MoPub");
                            }

                            @Override
                            public void onBannerExpanded(MoPubView banner) {
                            }

                            @Override
                            public void onBannerCollapsed(MoPubView banner) {
                            }
                        });
                        addView(moPubView);
                    }
                    // MoPub has no refresh handler, so lastLoadTime is set here for its single
                    // request.
                    moPubView.setVisibility(View.VISIBLE);
                    lastLoadTime = SystemClock.elapsedRealtime();
                    AppUtils.sendEvent("MoPub", "Banner_Requested", "App", null);
                    moPubView.loadAd();
                    return;
                case 4:
                    if (!app.initAppBrain()) {
                        break;
                    }
                    if (appBrainBanner == null) {
                        appBrainBanner = new e_2(activity);
                        appBrainBanner.setAdId(a_2.a("ban-212997"));
                        appBrainBanner.setBannerListener(new g_2() {
                            @Override
                            public void a() {
                                onBannerClicked("Appbrain");
                            }

                            @Override
                            public void a(boolean loaded) {
                                // An unfilled request is reported as a failure, so the chain moves
                                // on.
                                if (loaded) {
                                    onBannerLoaded(4, "Appbrain");
                                } else {
                                    onBannerFailed(4, "Appbrain", "No ad available");
                                }
                            }
                        });
                        addView(appBrainBanner);
                    }
                    // As with MoPub, one request per pass, timed here.
                    appBrainBanner.setVisibility(View.VISIBLE);
                    lastLoadTime = SystemClock.elapsedRealtime();
                    AppUtils.sendEvent("Appbrain", "Banner_Requested", "App", null);
                    appBrainBanner.a();
                    return;
                case 5:
                    if (amazonAdLayout == null) {
                        amazonAdLayout = new AdLayout(activity);
                        amazonAdLayout.setListener(new com.amazon.device.ads.AdListener() {
                            @Override
                            public void onAdLoaded(AdLayout adLayout) {
                                onBannerLoaded(5, "AmazonAds");
                            }

                            @Override
                            public void onAdFailedToLoad(AdLayout adLayout, String errorMessage) {
                                onBannerFailed(5, "AmazonAds", errorMessage);
                            }
                        });
                        addView(amazonAdLayout);
                    }
                    amazonAdLayout.setVisibility(View.VISIBLE);
                    // Amazon is requested with default targeting options and refreshed every 30
                    // 000 ms.
                    startRefresh(new AdRefreshHandler(amazonAdLayout, new AdTargetingOptions(), 30000L));
                    return;
                case 7:
                    if (!app.initFacebookAds()) {
                        break;
                    }
                    if (facebookAdView == null) {
                        // The banner height is fixed when the view is made; later size changes do
                        // not pick a new one.
                        facebookAdView = new AdView(activity, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", getFanAdSize(activity));
                        facebookAdView.setAdListener(new com.facebook.ads.AdListener() {
                            @Override
                            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                                onBannerFailed(7, "FacebookAudience", adError.getErrorMessage());
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                onBannerLoaded(7, "FacebookAudience");
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                onBannerClicked("FacebookAudience");
                            }
                        });
                        addView(facebookAdView);
                    }
                    facebookAdView.setVisibility(View.VISIBLE);
                    startRefresh(new AdRefreshHandler(facebookAdView, 30000L));
                    return;
                // An unknown id falls through to the failure below.
                default:
                    break;
            }
        } catch (Exception e) {
            // An exception while starting a network is logged as an event and then handled like
            // any other failure.
            e.printStackTrace();
            AppUtils.sendEvent("Error", TAG, AppUtils.getStackTraceString(e), null);
        }
        // Reached only by a break or an exception; onBannerFailed advances the index and calls
        // loadCurrent again, so networks that fail at once are tried in a synchronous chain, one
        // level per entry.
        onBannerFailed(network, TAG, "Network " + network + " not loaded");
    }

    /**
     * Every network's view is added full width at the bottom of the same container, one over
     * another, so visibility decides which one is seen.
     */
    private void addView(View view) {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(view, params);
    }

    /**
     * The first request is forced now; the timer runs from resumeAll, or at once when the screen
     * is already resumed.
     */
    private void startRefresh(AdRefreshHandler handler) {
        // Replaces the handler that loadCurrent just cleared; the listener stamps lastLoadTime on
        // each request the handler sends.
        refreshHandler = handler;
        refreshHandler.listener = new AdRefreshHandler.RefreshListener() {
            @Override
            public void onRequest() {
                lastLoadTime = SystemClock.elapsedRealtime();
            }
        };
        refreshHandler.refreshNow();
    }

    /**
     * Results of a network that is no longer the current one are ignored.
     */
    private void onBannerLoaded(int network, String name) {
        // With order {1,4}, once AdMob has failed and index 1 is current, a late AdMob onAdLoaded
        // carries 1, not 4, and changes nothing.
        if (currentNetwork() != network) {
            return;
        }
        AppUtils.sendEvent(name, "Banner_Showed", "App", null);
        // Counts a shown banner in the default SharedPreferences.
        addToCount("prefBannerViews");
    }

    private void onBannerFailed(int network, String name, String message) {
        if (currentNetwork() != network) {
            return;
        }
        AppUtils.sendEvent(name, "Banner_Error", "App " + message, null);
        // Moves to the next entry; loadCurrent hides this network's view before starting the next
        // one.
        networkIndex++;
        loadCurrent();
    }

    /**
     * Clicks are counted for any network, without the current-network check that loads and
     * failures have.
     */
    private void onBannerClicked(String name) {
        AppUtils.sendEvent(name, "Banner_Clicked", "App", null);
        addToCount("prefBannerClicks");
    }

    private void addToCount(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Read, add one, write back; apply() saves in the background.
        prefs.edit().putLong(key, prefs.getLong(key, 0) + 1).apply();
    }

    /**
     * Resumes the AdMob view, if one was made, and restarts the timer of whichever network is
     * current.
     */
    void resumeAll() {
        if (adMobView != null) {
            adMobView.resume();
        }
        if (refreshHandler != null) {
            refreshHandler.scheduleRefresh();
        }
    }

    /**
     * Stops the AdMob view and pending refreshes; MoPub and AppBrain need nothing here as they do
     * not repeat.
     */
    void pauseAll() {
        if (adMobView != null) {
            adMobView.pause();
        }
        if (refreshHandler != null) {
            refreshHandler.removeMessages(4);
        }
    }

    /**
     * Compares width and height only, so two sizes with equal dimensions match.
     */
    static boolean sameSize(AdSize adSize1, AdSize adSize2) {
        return adSize1.getWidth() == adSize2.getWidth() && adSize1.getHeight() == adSize2.getHeight();
    }

    /**
     * No wait without a no-fill failure; each one adds a minute after the last attempt, e.g. 3
     * failures wait 3 minutes.
     */
    static boolean shouldBackoff(long sinceLastAttempt, int failedCount) {
        // sinceLastAttempt is in milliseconds, e.g. 2 failures with 90 000 ms since the attempt
        // gives 90 000 < 120 000, so it still waits.
        return failedCount > 0 && sinceLastAttempt < failedCount * 60000L;
    }

    /**
     * 90 dp high where a 728 by 450 dp area fits the activity, else 50 dp.
     */
    static com.facebook.ads.AdSize getFanAdSize(Activity activity) {
        return AppUtils.isSizeFitting(activity, 728, 450) ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;
    }

    /**
     * Same size test as getFanAdSize: the leaderboard where 728 by 450 dp fits, else the standard
     * banner.
     */
    static InlineAd.AdSize getInlineAdSize(Activity activity) {
        return AppUtils.isSizeFitting(activity, 728, 450) ? InlineAd.AdSize.LEADERBOARD : InlineAd.AdSize.BANNER;
    }

    /**
     * Measures the view at its current size and lays it out again in place, for content that was
     * added after its last layout.
     */
    static void remeasure(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}
