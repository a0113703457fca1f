/*
 * Application singleton that the rest of the app reaches through getInstance. It holds shared
 * state such as the activity lifecycle states that AdRefreshHandler and the crash handler read.
 * onCreate sets up analytics, installs a crash handler, and clears some stored keys once. When the
 * update delay has passed and a network is up, it runs a remote config task that can wipe app
 * files or preferences when stored version numbers rise. Outside the pro version, it starts an ad
 * SDK only when that network's id appears in a banner or interstitial order. The init methods are
 * idempotent: a flag records success, and a failure leaves it false so a later call retries.
 */
package com.talritra.soptohttp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.appbrain.ReferrerReceiver;
import com.appbrain.d_2;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.MMSDK;

import java.io.File;

public class SopToHttpApplication extends Application {

    private static final String TAG = SopToHttpApplication.class.getSimpleName();

    /**
     * Assigned at the start of onCreate; getInstance returns null before then.
     */
    private static SopToHttpApplication instance;

    public static SopToHttpApplication getInstance() {
        return instance;
    }

    /**
     * The lifecycle states of MainActivity and StatusActivity: 0 destroyed, 1 created or stopped,
     * 3 started or paused, 5 resumed. AdRefreshHandler only refreshes banners once the main one
     * reaches 5.
     */
    int mainActivityState = 0;
    int statusActivityState = 0;
    boolean playerStarted = false;

    /**
     * Always this application, set in onCreate before the crash handler is installed, so the
     * handler and the remote config callback can rely on it.
     */
    private Context context;

    /**
     * Null when analytics setup throws; every send checks for null first.
     */
    Tracker tracker = null;

    /**
     * The handler that was in place before this class installed its own. Unknown crashes are
     * passed on to it, and if it is null they are rethrown instead.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    TrafficSnapshot statusSnapshot;

    private long startTime = 0;
    private boolean adMobInitialized = false;
    private boolean millennialInitialized = false;
    private boolean facebookInitialized = false;
    private boolean appbrainInitialized = false;

    /**
     * Returns true at once when already initialized. Unlike the other init methods, it has no API
     * level check.
     */
    final boolean initAdMob() {
        if (!adMobInitialized) {
            try {
                MobileAds.initialize(this, "ADMOB_APP_ID");
                adMobInitialized = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                adMobInitialized = false;
            }
            return adMobInitialized;
        }
        return true;
    }

    /**
     * Returns false below API 15 without touching the flag. No SDK call runs here except the
     * test-device registration, so the flag only records that this step finished.
     */
    public final boolean initFacebookAds() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return false;
        }
        if (!facebookInitialized) {
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SopToHttpApplication.this);
                if (sp.getBoolean("prefAdTestMode", false)) {
                    // The hash is read from the FBAdPrefs file. When it is absent, nothing is
                    // registered, yet the step still counts as initialized.
                    String deviceIdHash = instance.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE).getString("deviceIdHash", null);
                    if (deviceIdHash != null) {
                        AdSettings.addTestDevice(deviceIdHash);
                    }
                }
                facebookInitialized = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                facebookInitialized = false;
            }
            return facebookInitialized;
        }
        return true;
    }

    /**
     * Returns false below API 16 without setting the flag, so a later call on the same device
     * returns false again.
     */
    public final boolean initMillennialMedia() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        if (!millennialInitialized) {
            try {
                MMSDK.initialize(this);
                millennialInitialized = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                millennialInitialized = false;
            }
            return millennialInitialized;
        }
        return true;
    }

    public final boolean initAppBrain() {
        if (!appbrainInitialized) {
            try {
                // The referrer receiver is enabled first. If any later call throws, the receiver
                // stays enabled while the flag stays false.
                AppUtils.setComponentEnabled(this, ReferrerReceiver.class, true);
                d_2.a("5987e9d8c5fc6060");
                d_2.a("ef35f67b196c1886");
                d_2.a("d726811fc32dc545");
                d_2.a("4924f81dd65c8d98");
                d_2.a("89b7d88b74e7efcd");
                d_2.a("d29824e7c81e4145");
                d_2.a("cb301c5c0b79f93a");
                d_2.a("f5bc72704e8186bd");
                d_2.a("b5013e1608702e33");
                d_2.a("996294d612f15646");
                d_2.a("e6626bc294377581");
                d_2.a("14dde3e7230e2778");
                d_2.a("d14bf09f5d0dee7");
                d_2.a("4358e38a42e62de9");
                d_2.a("759027b1f91b6f03");
                d_2.a(this);
                appbrainInitialized = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                appbrainInitialized = false;
            }
            return appbrainInitialized;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Reports crashes to analytics; crashes from ad SDKs and webkit are reported and swallowed,
    // except on the main thread.
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public final void uncaughtException(Thread thread, Throwable exception) {
            // Starts as the thread name and is replaced by a label when the trace contains one of
            // the listed package prefixes. The first match in this order wins: a trace with both
            // com.facebook.ads and android.webkit. gets FacebookAudience.
            String description = thread.getName();
            String exceptionString = AppUtils.getStackTraceString(exception);
            String siteUrl = SopcastService.streamUrl;
            // Stream state and activity states are added to the trace so the analytics event has context;
            // a null streamUrl shows up as "null".
            exceptionString += siteUrl + " " + SopcastService.streamStatus + " " + SopcastService.streamQuality
                    + " " + mainActivityState + " " + statusActivityState;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SopToHttpApplication.this.context);
            // The close-mode setting is appended as well, using the resource default when it was
            // never set.
            String closeMode = preferences.getString("prefAppCloseMode", getResources().getString(R.string.prefAppCloseModeDefault));
            exceptionString += " " + closeMode;
            if (exceptionString.contains("com.google.android.gms.ads")) {
                description = "Admob";
            }
            else if (exceptionString.contains("com.mopub.mobileads.")) {
                description = "Mopub";
            }
            else if (exceptionString.contains("com.ironsource.mobilcore.")) {
                description = "Mobilecore";
            }
            else if (exceptionString.contains("com.appbrain.")) {
                description = "Appbrain";
            }
            else if (exceptionString.contains("com.amazon.device.ads")) {
                description = "AmazonAds";
            }
            else if (exceptionString.contains("com.facebook.ads")) {
                description = "FacebookAudience";
            }
            else if (exceptionString.contains("com.millennialmedia.")) {
                description = "MillennialMedia";
            }
            else if (exceptionString.contains("com.inmobi.")) {
                description = "inmobi";
            }
            else if (exceptionString.contains("android.webkit.")) {
                description = "webkit";
            }
            else if (SopToHttpApplication.this.defaultExceptionHandler != null) {
                if (tracker != null) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("uncaughtException")
                            .setAction(thread.getName())
                            .setLabel(exceptionString)
                            .build());
                }
                ProcessKiller processKiller = new ProcessKiller();
                // Context and callback are set before execute, because the callback is what passes
                // the crash on.
                processKiller.context = SopToHttpApplication.this.context;
                processKiller.callback = new ProcessKiller.KillCallback() {
                    @Override
                    public final void onKilled() {
                        defaultExceptionHandler.uncaughtException(thread, exception);
                    }
                };
                processKiller.execute();
                // A crash of the main thread has ended its looper, where the callback would run:
                // the kill is awaited here and the crash passed on at once.
                if (thread == Looper.getMainLooper().getThread()) {
                    processKiller.callback = null;
                    try {
                        // Exceptions from get are ignored, so the crash reaches the default
                        // handler even if the wait fails.
                        processKiller.get();
                    } catch (Exception ignored) {
                    }
                    defaultExceptionHandler.uncaughtException(thread, exception);
                }
                // Returning here keeps the known-source event below from also being sent.
                return;
            }
            else {
                // No default handler found? stop the process
                if (tracker != null) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("uncaughtException")
                            .setAction("no defaultHandler-" + thread.getName())
                            .setLabel(exceptionString)
                            .build());
                }
                // The original exception travels as the cause of this one.
                throw new RuntimeException("No default uncaught exception handler.", exception);
            }
            // Known-source crashes end up here: the event is sent and, on any thread but the main
            // one, the exception is swallowed, so the process keeps running.
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("uncaughtException")
                        .setAction(description + "-" + thread.getName())
                        .setLabel(exceptionString)
                        .build());
            }
            // The main thread's looper has ended with its crash: it goes on to the default handler,
            // so the app ends instead of freezing.
            if (thread == Looper.getMainLooper().getThread() && defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, exception);
            }
        }
    };

    /**
     * Linear scan; an empty array gives false.
     */
    private static boolean contains(int[] array, int value) {
        for (int i : array) {
            if (i == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * instance and context are set first, because everything below, including getInstance callers
     * and the crash handler, depends on them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = this;
        try {
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
            // The period is in seconds, so hits are batched and sent every 30 minutes.
            googleAnalytics.setLocalDispatchPeriod(1800);
            // In ad test mode the tracker runs as a dry run and no hits leave the device.
            if (AppUtils.getPreferencesForKey("prefAdTestMode").getBoolean("prefAdTestMode", false)) {
                googleAnalytics.setDryRun(true);
            }
            tracker = googleAnalytics.newTracker("GA_TRACKING_ID");
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
        }
        catch (Exception e) {
            tracker = null;
        }
        // Captured before the replacement; a null here sends unknown crashes to the rethrow
        // branch.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        if (AppUtils.getPreferencesForKey("prefAdTestMode").getBoolean("prefAdTestMode", false)) {
            // StrictMode runs only in ad test mode, and its penalty is logging only.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag defaults to true, so the first run removes these keys and sets it false; later
        // runs skip this. Removing prefUpdateTimestamp makes the update check below read 0,
        // because apply updates the in-memory values at once.
        if (sharedPreferences.getBoolean("prefClearPreferences", true)) {
            editor.remove("prefBannerRatio");
            editor.remove("prefBannerAdNetworkA");
            editor.remove("prefUpdateTimestamp");
            editor.remove("prefSopcastPrefix");
            editor.putBoolean("prefClearPreferences", false);
            editor.apply();
        }
        // The delay is stored in days and converted to ms; the default of 7 gives 604,800,000 ms.
        final long updateDelay = 1000 * (60 * 60 * 24 * AppUtils.getPreferencesForKey("prefUpdateDelay").getLong("prefUpdateDelay", 7));
        if (System.currentTimeMillis() - sharedPreferences.getLong("prefUpdateTimestamp", 0) > updateDelay && AppUtils.isNetworkConnected(context)) {
            final long bannerClicks = sharedPreferences.getLong("prefBannerClicks", 0);
            final long bannerViews = sharedPreferences.getLong("prefBannerViews", 0);
            final long interstitialClicks = sharedPreferences.getLong("prefInterstitialClicks", 0);
            final long interstitialViews = sharedPreferences.getLong("prefInterstitialViews", 0);
            long timestamp = 0;
            // With a high click rate, schedule the next update one day from now instead of after the full delay
            if (((bannerViews + 1) / (1 + bannerClicks) < 20 && bannerClicks > 5)
                    || ((interstitialViews + 1) / (1 + interstitialClicks) < 20 && interstitialClicks > 5)) {
                // Setting the stamp to now minus the delay plus one day makes now minus the stamp
                // exceed the delay after one more day. With 7 days, the stamp is 6 days in the
                // past.
                timestamp = ((System.currentTimeMillis() - updateDelay + (1000 * 60 * 60 * 24)));
            }
            // The stamp is written before the task runs, so a failed fetch still waits for the
            // next delay.
            editor.putLong("prefUpdateTimestamp", (timestamp > 0 ? timestamp : System.currentTimeMillis()));
            editor.apply();
            // The current version numbers are captured before the fetch; a larger stored value
            // seen in onUpdated triggers the matching wipe.
            final int clearAppDataVersion = sharedPreferences.getInt("prefClearApplicationData", 0);
            final int clearAllVersion = sharedPreferences.getInt("prefClearAllPreferences", 0);
            RemoteConfigTask remoteConfigTask = new RemoteConfigTask(this);
            remoteConfigTask.callback = new RemoteConfigTask.UpdateCallback() {
                @Override
                public final void onUpdated() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    if (clearAppDataVersion < sp.getInt("prefClearApplicationData", 0)) {
                        // The app data directory is taken as the parent of the cache directory.
                        // Each entry in it goes to deleteFilesExceptLibs.
                        File cacheDirectory = context.getCacheDir();
                        File applicationDirectory = new File(cacheDirectory.getParent());
                        if (applicationDirectory.exists()) {
                            String[] fileNames = applicationDirectory.list();
                            for (String fileName: fileNames) {
                                AppUtils.deleteFilesExceptLibs(new File(applicationDirectory, fileName));
                            }
                        }
                    }
                    if (clearAllVersion < sp.getInt("prefClearAllPreferences", 0)) {
                        // Done after the file wipe, so both can happen in one update.
                        PreferencesActivity.clearUnlistedPreferences(sp);
                    }
                }
            };
            remoteConfigTask.execute();
        }
        // The pro version starts no ad SDK and keeps the referrer receiver off.
        if (!AppUtils.getPreferencesForKey("prefVersionPro").getBoolean("prefVersionPro", false)) {
            final boolean isBannerEnabled = AppUtils.getPreferencesForKey("prefBannerEnabled").getBoolean("prefBannerEnabled", true);
            final boolean isInterstitialStatusEnabled = AppUtils.getPreferencesForKey("prefInterstitialStatusEnabled").getBoolean("prefInterstitialStatusEnabled", true);
            final boolean isInterstitialMainEnabled = AppUtils.getPreferencesForKey("prefInterstitialMainEnabled").getBoolean("prefInterstitialMainEnabled", true);
            final boolean isAppbrainMenuEnabled = !AppUtils.getPreferencesForKey("prefAppbrainMenuDisabled").getBoolean("prefAppbrainMenuDisabled", false);
            // With all four placements off, the receiver is disabled and no SDK is started.
            if (!isBannerEnabled && !isInterstitialMainEnabled && !isInterstitialStatusEnabled && !isAppbrainMenuEnabled) {
                AppUtils.setComponentEnabled(this, ReferrerReceiver.class, false);
            }
            else {
                // Network id 1 starts AdMob when it appears in the banner order, in either status
                // interstitial order (types 1 and 3), or in the main interstitial order (type 2).
                // Ids 3 and 4 below follow the same pattern for the other SDKs.
                if ((isBannerEnabled && (contains(BannerAdManager.loadNetworkOrder(), 1)))
                        || (isInterstitialStatusEnabled && ((contains(RetryPolicy.loadNetworkOrder(this, 1, false), 1)) || (contains(RetryPolicy.loadNetworkOrder(this, 3, false), 1))))
                        || (isInterstitialMainEnabled && (contains(RetryPolicy.loadNetworkOrder(this, 2, false), 1)))) {
                    initAdMob();
                }
                final boolean isMillennialInterstitialEnabled = !AppUtils.getPreferencesForKey("prefMillennialMInterstitialDisabled").getBoolean("prefMillennialMInterstitialDisabled", false);
                final boolean isMillennialEnabled = !AppUtils.getPreferencesForKey("prefMillennialMDisabled").getBoolean("prefMillennialMDisabled", false);
                if ((isBannerEnabled && isMillennialEnabled && (contains(BannerAdManager.loadNetworkOrder(), 3)))
                        || (isInterstitialStatusEnabled && isMillennialInterstitialEnabled && ((contains(RetryPolicy.loadNetworkOrder(this, 1, false), 3)) || (contains(RetryPolicy.loadNetworkOrder(this, 3, false), 3))))
                        || (isInterstitialMainEnabled && isMillennialInterstitialEnabled && (contains(RetryPolicy.loadNetworkOrder(this, 2, false), 3)))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        initMillennialMedia();
                    }
                }
                final boolean isAppbrainEnabled = !AppUtils.getPreferencesForKey("prefAppbrainDisabled").getBoolean("prefAppbrainDisabled", false);
                final boolean isAppbrainInterstitialEnabled = !AppUtils.getPreferencesForKey("prefAppbrainInterstitialDisabled").getBoolean("prefAppbrainInterstitialDisabled", false);
                // AppBrain also starts whenever its menu is enabled, even if no order lists id 4.
                if ((isBannerEnabled && isAppbrainEnabled && (contains(BannerAdManager.loadNetworkOrder(), 4)))
                        || (isInterstitialStatusEnabled && isAppbrainInterstitialEnabled && ((contains(RetryPolicy.loadNetworkOrder(this, 1, false), 4)) || (contains(RetryPolicy.loadNetworkOrder(this, 3, false), 4))))
                        || ((isInterstitialMainEnabled && isAppbrainInterstitialEnabled) && (contains(RetryPolicy.loadNetworkOrder(this, 2, false), 4)))
                        || isAppbrainMenuEnabled) {
                    initAppBrain();
                }
                else {
                    // When AppBrain is not started, the receiver is turned off so it stays in step
                    // with the SDK.
                    AppUtils.setComponentEnabled(this, ReferrerReceiver.class, false);
                }
            }
        }
        else {
            AppUtils.setComponentEnabled(this, ReferrerReceiver.class, false);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
