/*
 * Exercises the app's ad layer under Robolectric. It covers banners and interstitials on the main
 * and status screens, which ad SDKs the application start brings up, the offer wall menu item, and
 * the AdMob mediation adapters with their no-fill backoff. A Host object launches activities and
 * applies their starts and finishes on pump. idle advances the main looper and then pumps, so
 * timers and lifecycle moves land together. Behaviour is steered through the default shared
 * preferences, and private fields of activities, managers and the application are read and written
 * by reflection through get and set.
 */
package com.talritra.soptohttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;

import com.appbrain.AppBrain;
import com.appbrain.ReferrerReceiver;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job: ads. Banners and interstitials on the SDK stand-ins, the SDK start, the menu entry and the AdMob adapters. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {
    /**
     * Action of the status broadcast. The tests send it with status 4 to drive the status window.
     */
    private static final String EVENT = "com.devaward.soptohttp.action.EVENT";
    /**
     * The runner creates the app's own Application class, so its onCreate and its init flags can
     * be reached directly.
     */
    private final SopToHttpApplication app = (SopToHttpApplication) RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app reads. Writes here take effect at the next screen, load or
     * start.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Each test creates its own Host, since each launches its own screens.
     */
    private Host host;

    @Before
    public void setUp() {
        prefs.edit().putBoolean("isInitialized", true).putBoolean("prefAutoStartPlayer", false).commit();
        // Static state shared across tests: without this reset, an interstitial shown in an
        // earlier test would count toward this test's interval checks.
        RetryPolicy.lastShownTime = 0;
    }

    @Test
    public void mainScreenBannerLoadsRefreshesPausesAndIsTornDown() {
        host = new Host();
        MainActivity main = host.launch();
        host.pump();
        // Read through reflection from MainActivity's private field.
        BannerAdManager banner = get(main, "banner");
        RelativeLayout container = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(banner.adMobView, container.getChildAt(0)); // AdMob, first of the built-in order
        assertEquals(View.VISIBLE, banner.adMobView.getVisibility());
        // prefBannerViews counts loads, so the first load makes it 1.
        assertEquals(1, prefs.getLong("prefBannerViews", 0));

        // lastLoadTime is on the elapsedRealtime clock, which at() advances.
        long loaded = banner.lastLoadTime;
        // 100 ms before the 30-second refresh, nothing reloads.
        at(loaded + 29900);
        assertEquals(loaded, banner.lastLoadTime);
        at(loaded + 30000); // the refresh timer
        assertTrue(banner.lastLoadTime >= loaded + 30000);
        assertEquals(2, prefs.getLong("prefBannerViews", 0));

        ActivityController<? extends Activity> screen = host.activities.get(0);
        // Pausing removes the pending refresh, message 4, so a minute of idle adds no load. After
        // resume, the next load comes 30 s later.
        screen.pause();
        assertFalse(banner.refreshHandler.hasMessages(4));
        idle(60000);
        assertEquals(2, prefs.getLong("prefBannerViews", 0));
        screen.resume();
        idle(30000);
        assertEquals(3, prefs.getLong("prefBannerViews", 0));

        // The handler is kept here because finishing nulls the manager's field.
        AdRefreshHandler refresh = banner.refreshHandler;
        // Finishing tears the banner down: the activity's field, the AdMob view and the handler
        // are nulled, and no refresh stays queued.
        main.finish();
        host.pump();
        assertNull(get(main, "banner"));
        assertNull(banner.adMobView);
        assertNull(banner.refreshHandler);
        assertFalse(refresh.hasMessages(4));
        idle(60000);
        assertEquals(3, prefs.getLong("prefBannerViews", 0));
    }

    /** Remote config's order: no network, then one that the banner has not (a failure), then AppBrain. */
    @Test
    public void bannerGoesOnAfterAFailureAndLoadsAgainOnReturnAfter30s() {
        prefs.edit().putString("prefBannerAdNetworkA", "0,3,4").commit();
        host = new Host();
        MainActivity main = host.launch();
        host.pump();
        BannerAdManager banner = get(main, "banner");
        // networkIndex 2 is the third entry of "0,3,4", so the first two entries were passed over
        // and adMobView stays null.
        assertEquals(2, banner.networkIndex);
        assertNull(banner.adMobView);
        assertEquals(View.VISIBLE, banner.appBrainBanner.getVisibility());
        assertSame(banner.appBrainBanner, ((RelativeLayout) main.findViewById(R.id.adView)).getChildAt(0));
        assertEquals(1, prefs.getLong("prefBannerViews", 0));

        ActivityController<? extends Activity> screen = host.activities.get(0);
        // Stopping for 10 seconds and returning does not reload, because the view count stays at 1
        // until the timer fires.
        screen.pause().stop();
        idle(10000);
        screen.restart().resume();
        long loaded = banner.lastLoadTime;
        at(loaded + 29900);
        assertEquals(loaded, banner.lastLoadTime);
        // The refresh stays on network index 2 rather than starting the list again.
        at(loaded + 30000);
        assertTrue(banner.lastLoadTime >= loaded + 30000);
        assertEquals(2, banner.networkIndex);
        assertEquals(2, prefs.getLong("prefBannerViews", 0));
    }

    @Test
    public void noBannerWhenSwitchedOffNoAdsWithThePro() {
        for (String key : new String[]{"prefBannerEnabled", "prefVersionPro"}) {
            // clear() wipes the store each round, so exactly one key differs from the defaults:
            // either the banner switch is off or the pro flag is on.
            prefs.edit().clear().putBoolean("isInitialized", true).putBoolean(key, key.equals("prefVersionPro")).commit();
            host = new Host();
            MainActivity main = host.launch();
            host.pump();
            assertNull(key, get(main, "banner"));
            assertEquals(key, View.GONE, main.findViewById(R.id.adView).getVisibility());
            assertEquals(key, 0, ((RelativeLayout) main.findViewById(R.id.adView)).getChildCount());
            // Switching the banner off keeps the interstitial, while the pro flag removes both.
            assertEquals(key, key.equals("prefBannerEnabled"), get(main, "interstitial") != null);
            // Finished and pumped so the next round launches a fresh MainActivity.
            main.finish();
            host.pump();
        }
    }

    @Test
    public void mainScreenInterstitialShowsOnBackAndTheScreenLeavesWhenItCloses() {
        host = new Host();
        MainActivity main = host.launch();
        host.pump();
        RetryPolicy ad = get(main, "interstitial");
        // Placement 2 is the main screen's interstitial, loaded at launch.
        assertEquals(2, ad.placement);
        assertTrue(ad.requested && ad.isLoaded());
        // Back shows the loaded ad instead of leaving the screen.
        main.onBackPressed();
        assertTrue(ad.isShowing());
        assertFalse(main.isFinishing()); // leaves only once the ad has closed
        host.pump();
        // Closing the ad finishes the screen. The view count and the last-shown timestamp are
        // saved, and the timestamp equals the static lastShownTime.
        assertTrue(ad.wasShown && ad.finished && !ad.isShowing());
        assertTrue(host.activities.isEmpty());
        assertEquals(1, prefs.getLong("prefInterstitialViews", 0));
        assertEquals(RetryPolicy.lastShownTime, prefs.getLong("prefInterstitialLastTimestamp", 0));
    }

    /** Facebook's earlier no-fill holds it back: nothing loads, and back leaves at once. */
    @Test
    public void mainScreenLeavesAtOnceWithoutALoadedInterstitial() {
        // The "_2" suffix ties the failure count and the attempt time to placement 2. One failure
        // stamped now keeps network 7 from loading.
        prefs.edit().putString("prefInterstitialAdNetwork2", "7").putInt("prefFANFailed_2", 1)
                .putLong("prefFANAttempt_2", System.currentTimeMillis()).commit();
        host = new Host();
        MainActivity main = host.launch();
        host.pump();
        RetryPolicy ad = get(main, "interstitial");
        assertTrue(ad.requested);
        assertFalse(ad.isLoaded());
        // With nothing loaded, back finishes the screen at once.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(ad.wasShown);
    }

    @Test
    public void statusWindowPreloadsPlacement1AndShowsItOnFinishKeepingTheMinInterval() {
        host = new Host();
        StatusActivity status = openStatus();
        RetryPolicy ad = get(status, "interstitial");
        // The status window uses placement 1 and has it loaded when the window opens.
        assertEquals(1, ad.placement);
        assertTrue(ad.isLoaded());
        status.onBackPressed();
        host.pump();
        assertTrue(ad.wasShown);
        // The window leaves within 500 ms of the ad closing.
        idle(500);
        assertTrue(host.activities.isEmpty());
        assertEquals(1, prefs.getLong("prefInterstitialViews", 0));

        // a window closed within prefInterstitialStatusMinInterval of that ad shows none
        prefs.edit().putLong("prefInterstitialStatusMinInterval", 600000).commit();
        // 600000 ms is longer than the time since the ad shown above, so this window closes
        // without an ad even though one is loaded.
        status = openStatus();
        ad = get(status, "interstitial");
        assertTrue(ad.isLoaded());
        status.onBackPressed();
        idle(500);
        assertTrue(host.activities.isEmpty());
        assertFalse(ad.wasShown);
        // With the interval at 0, the next window shows its ad again.
        prefs.edit().putLong("prefInterstitialStatusMinInterval", 0).commit();
        ad = get(openStatus(), "interstitial");
        host.front().onBackPressed();
        host.pump();
        assertTrue(ad.wasShown);
    }

    @Test
    public void statusWindowCreatesInterstitialsAsItsPreferencesAllow() {
        host = new Host();
        // Each round turns on one of two conditions: prefLowEcpmCountry true, or
        // prefInterstitialStatusInitOnCreate false. Either one keeps the window from creating its
        // interstitial when it opens.
        for (String key : new String[]{"prefLowEcpmCountry", "prefInterstitialStatusInitOnCreate"}) {
            prefs.edit().putBoolean("prefLowEcpmCountry", key.equals("prefLowEcpmCountry"))
                    .putBoolean("prefInterstitialStatusInitOnCreate", !key.equals("prefInterstitialStatusInitOnCreate")).commit();
            StatusActivity status = openStatus();
            assertNull(key, get(status, "interstitial"));
            // The streaming broadcast then creates and loads an interstitial for placement 3.
            streaming();
            RetryPolicy ad = get(status, "interstitial");
            assertEquals(key, 3, ad.placement);
            assertTrue(key, ad.requested && ad.isLoaded());
            close(status);
        }
        // one in prefInterstitialStatusRate + 1 by chance, but always within a day of the last shown
        prefs.edit().clear().putBoolean("isInitialized", true).putBoolean("prefAutoStartPlayer", false)
                .putInt("prefInterstitialStatusRate", 1000000000).commit();
        // With a huge rate and, after clear(), no last-shown time, neither opening nor streaming
        // creates an interstitial.
        StatusActivity status = openStatus();
        assertNull(get(status, "interstitial"));
        streaming();
        assertNull(get(status, "interstitial"));
        close(status);
        // The last ad showed an hour ago, within a day, so the next window creates its placement 1
        // ad despite the rate.
        prefs.edit().putLong("prefInterstitialLastTimestamp", System.currentTimeMillis() - 3600000).commit();
        assertEquals(1, ((RetryPolicy) get(openStatus(), "interstitial")).placement);
    }

    /** Back before Facebook's ad showed adds 10 to its count, which holds Facebook back in the next window; that one shows AppBrain's. */
    @Test
    public void facebookNotShownAtBackIsHeldBackAndAppBrainShowsOnFinish() {
        prefs.edit().putString("prefInterstitialAdNetwork1", "7").putLong("prefInterstitialStatusMinInterval", 0).commit();
        host = new Host();
        StatusActivity status = openStatus();
        RetryPolicy ad = get(status, "interstitial");
        assertTrue(ad.isLoaded());
        // Network 7 serves placement 1 here, so its count key is prefFANFailed_1.
        assertEquals(7, ad.getNetwork());
        status.onBackPressed();
        assertEquals(10, prefs.getInt("prefFANFailed_1", 0));
        host.pump();
        assertTrue(ad.wasShown);
        idle(500);
        assertTrue(host.activities.isEmpty());

        // The count of 10 holds network 7 back, so nothing loads in the second window.
        status = openStatus();
        ad = get(status, "interstitial");
        assertFalse(ad.isLoaded());
        status.onBackPressed();
        assertEquals(10, prefs.getInt("prefFANFailed_1", 0));
        // On back, the window replaces its interstitial with a placement 4 ad and shows it,
        // leaving the failure count at 10.
        RetryPolicy last = get(status, "interstitial");
        assertEquals(4, last.placement);
        assertTrue(last.isShowing());
        host.pump();
        assertTrue(last.wasShown);
        idle(500);
        assertTrue(host.activities.isEmpty());
        // Two windows have shown two interstitials.
        assertEquals(2, prefs.getLong("prefInterstitialViews", 0));
    }

    @Test
    public void noStatusInterstitialWithTheProOrTvStreamsPro() {
        host = new Host();
        // With the pro flag, the status window creates no interstitial, even after streaming.
        prefs.edit().putBoolean("prefVersionPro", true).commit();
        StatusActivity status = openStatus();
        streaming();
        assertNull(get(status, "interstitial"));
        close(status);

        // TV Streams Pro passes its pro flag with the stream; with no preload on create, streaming loads none.
        // The window is made without the host, so its service start is only recorded; the test sends the streaming event.
        prefs.edit().putBoolean("prefVersionPro", false).putBoolean("prefLowEcpmCountry", true).commit();
        PackageInfo tvStreams = new PackageInfo();
        tvStreams.packageName = "com.devaward.tvstreams";
        tvStreams.applicationInfo = new ApplicationInfo();
        tvStreams.applicationInfo.packageName = tvStreams.packageName;
        shadowOf(app.getPackageManager()).installPackage(tvStreams);
        for (boolean pro : new boolean[]{true, false}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sop://127.0.0.1:9/1234")).setClass(app, StatusActivity.class)
                    .putExtra("version_pro", pro);
            ActivityController<StatusActivity> c = Robolectric.buildActivity(StatusActivity.class, view).setup();
            shadowOf(Looper.getMainLooper()).idle();
            app.sendBroadcast(new Intent(EVENT).putExtra("com.devaward.soptohttp.EXTRA_STATUS", 4));
            shadowOf(Looper.getMainLooper()).idle();
            // The window creates an interstitial only when the version_pro extra is false.
            assertEquals(pro, get(c.get(), "interstitial") == null);
            c.pause().stop().destroy();
        }
    }

    @Test
    public void adSdksStartOnlyForTheNetworksOfEnabledPlacements() {
        ComponentName receiver = new ComponentName(app, ReferrerReceiver.class);
        // With default settings, AdMob and AppBrain start, Millennial does not, and the referrer
        // receiver keeps its default state.
        start();
        assertStarted(true, false, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(receiver));

        // With the banner and status interstitial off, network 3 on placement 2 and the menu
        // disabled, only Millennial starts and the referrer receiver is disabled.
        prefs.edit().putBoolean("prefBannerEnabled", false).putBoolean("prefInterstitialStatusEnabled", false)
                .putString("prefInterstitialAdNetwork2", "3").putBoolean("prefAppbrainMenuDisabled", true).commit();
        start();
        assertStarted(false, true, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));

        // Network 1, with the main placement off, starts no SDK.
        prefs.edit().putString("prefInterstitialAdNetwork2", "1").putBoolean("prefInterstitialMainEnabled", false).commit();
        start();
        assertStarted(false, false, false);
        // The pro flag alone stops all three SDKs and leaves the receiver disabled.
        prefs.edit().clear().putBoolean("prefVersionPro", true).commit();
        start();
        assertStarted(false, false, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void offerWallMenuItemForUsersWithoutTheProUnlessDisabled() {
        host = new Host();
        MainActivity main = host.launch();
        // The label comes from the AppBrain SDK, so the check follows whatever text it returns.
        String label = AppBrain.getAds().getOfferWallButtonLabel(main);
        assertTrue(hasItem(main, label));
        // hasItem builds a new menu on each call, so each preference change is seen at the next
        // onCreateOptionsMenu.
        prefs.edit().putBoolean("prefAppbrainMenuDisabled", true).commit();
        assertFalse(hasItem(main, label));
        prefs.edit().putBoolean("prefAppbrainMenuDisabled", false).putBoolean("prefVersionPro", true).commit();
        assertFalse(hasItem(main, label));
    }

    /** AdMob's part: it asks each adapter for a banner and an interstitial, then shows the interstitial. */
    @Test
    public void mediationAdaptersAnswerAdMob() {
        host = new Host();
        MainActivity main = host.launch();
        host.pump();
        String[] emptyId = {"loaded", "failed 1", "failed 1", "loaded"}; // Facebook, Millennial need one; AppBrain, MoPub have their own
        // Each adapter is tried with a real unit id and with an empty one.
        for (String id : new String[]{"unit-1", ""}) {
            Object[] adapters = {new AdMediationAppbrain(), new AdMediationFacebookAudience(), new AdMediationMillennialMedia(), new AdMediationMoPub()};
            for (int i = 0; i < adapters.length; i++) {
                String name = adapters[i].getClass().getSimpleName() + " '" + id + "'";
                // Separate listeners keep the banner callbacks and the interstitial callbacks
                // apart.
                AdMob banner = new AdMob(), interstitial = new AdMob();
                ((CustomEventBanner) adapters[i]).requestBannerAd(main, banner, id, AdSize.BANNER, null, null);
                ((CustomEventInterstitial) adapters[i]).requestInterstitialAd(main, interstitial, id, null, null);
                host.pump();
                ((CustomEventInterstitial) adapters[i]).showInterstitial();
                host.pump();
                String expected = id.isEmpty() ? emptyId[i] : "loaded";
                assertEquals(name, "[" + expected + "]", banner.heard.toString());
                // A loaded banner hands back a RelativeLayout holding one child.
                assertEquals(name, expected.equals("loaded"), banner.view != null && ((RelativeLayout) banner.view).getChildCount() == 1);
                // A loaded interstitial is then shown, so it also reports opened and closed. A
                // failed one reports only the failure.
                assertEquals(name, expected.equals("loaded") ? "[loaded, opened, closed]" : "[" + expected + "]", interstitial.heard.toString());
            }
        }
        // A null context fails both requests with code 0, unlike the code 1 given for an empty id.
        AdMob none = new AdMob();
        new AdMediationMoPub().requestBannerAd(null, none, "unit-1", AdSize.BANNER, null, null);
        new AdMediationAppbrain().requestInterstitialAd(null, none, "unit-1", null, null);
        assertEquals("[failed 0, failed 0]", none.heard.toString());
    }

    /** No-fills counted per unit hold a unit back (answered as an invalid request) for the time of its rule; a load clears them. */
    @Test
    public void mediationAdaptersBackOffAfterNoFills() {
        host = new Host();
        MainActivity main = host.launch();
        host.pump();
        String[] prefixes = {"prefFAN", "prefMM", "prefMoPub"};
        Object[] adapters = {new AdMediationFacebookAudience(), new AdMediationMillennialMedia(), new AdMediationMoPub()};
        for (int i = 0; i < adapters.length; i++) {
            String p = prefixes[i];
            // Two no-fills stamped three minutes ago, for banner unit "b" and interstitial unit
            // "i".
            long threeMinutesAgo = System.currentTimeMillis() - 180000;
            prefs.edit().putInt(p + "Failed_b", 2).putLong(p + "Attempt_b", threeMinutesAgo)
                    .putInt(p + "Failed_i", 2).putLong(p + "Attempt_i", threeMinutesAgo).commit();
            AdMob banner = new AdMob(), interstitial = new AdMob();
            ((CustomEventBanner) adapters[i]).requestBannerAd(main, banner, "b", AdSize.BANNER, null, null);
            ((CustomEventInterstitial) adapters[i]).requestInterstitialAd(main, interstitial, "i", null, null);
            host.pump();
            // banners wait 1 min per no-fill (Facebook's: the interstitial rule), interstitials 5 min
            boolean bannerWaits = p.equals("prefFAN");
            assertEquals(p, bannerWaits ? "[failed 1]" : "[loaded]", banner.heard.toString());
            assertEquals(p, bannerWaits ? 2 : 0, prefs.getInt(p + "Failed_b", 0));
            assertEquals(p, "[failed 1]", interstitial.heard.toString());
            // A held-back request is answered with failure code 1 and does not restamp the attempt
            // time.
            assertEquals(p, threeMinutesAgo, prefs.getLong(p + "Attempt_i", 0));

            // Ten minutes equals 2 × 300000 ms, which no longer counts as backoff, so the
            // interstitial loads and its failure count is removed.
            prefs.edit().putLong(p + "Attempt_i", System.currentTimeMillis() - 600000).commit();
            interstitial = new AdMob();
            ((CustomEventInterstitial) adapters[i]).requestInterstitialAd(main, interstitial, "i", null, null);
            host.pump();
            assertEquals(p, "[loaded]", interstitial.heard.toString());
            assertFalse(p, prefs.contains(p + "Failed_i"));
        }
    }

    @Test
    public void backoffRules() {
        // BannerAdManager backs off while the elapsed ms are below count × 60000, so zero failures
        // never back off.
        assertFalse(BannerAdManager.shouldBackoff(0, 0));
        assertTrue(BannerAdManager.shouldBackoff(59999, 1));
        assertFalse(BannerAdManager.shouldBackoff(60000, 1));
        assertTrue(BannerAdManager.shouldBackoff(179999, 3));
        // RetryPolicy uses count × 300000, so 10 failures hold a network back for 3000000 ms.
        assertFalse(RetryPolicy.shouldBackoff(0, 0));
        assertTrue(RetryPolicy.shouldBackoff(299999, 1));
        assertFalse(RetryPolicy.shouldBackoff(300000, 1));
        assertTrue(RetryPolicy.shouldBackoff(2999999, 10)); // the 10 of a status window closed before Facebook's ad
        assertFalse(RetryPolicy.shouldBackoff(3000000, 10));
    }

    /** AdMob's listener for a mediated ad. */
    private static final class AdMob implements CustomEventBannerListener, CustomEventInterstitialListener {
        /**
         * Callbacks in arrival order. The View from a banner load is kept in view so its children
         * can be checked.
         */
        final List<String> heard = new ArrayList<>();
        View view;

        public void onAdLoaded(View view) {
            this.view = view;
            heard.add("loaded");
        }

        public void onAdLoaded() {
            heard.add("loaded");
        }

        public void onAdFailedToLoad(int errorCode) {
            heard.add("failed " + errorCode);
        }

        public void onAdOpened() {
            heard.add("opened");
        }

        public void onAdClosed() {
            heard.add("closed");
        }

        public void onAdClicked() {
            heard.add("clicked");
        }
    }

    /**
     * Delivers the status action through the host and returns the window, which is then the front
     * activity.
     */
    private StatusActivity openStatus() {
        host.deliver(new Intent("com.devaward.soptohttp.action.SHOW_STATUS").setClass(app, StatusActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return (StatusActivity) host.front();
    }

    /** What the service broadcasts when the stream plays. */
    private void streaming() {
        app.sendBroadcast(new Intent(EVENT).putExtra("com.devaward.soptohttp.EXTRA_STATUS", 4));
        host.pump();
    }

    /**
     * A finished window must be gone from the host after 500 ms of idle.
     */
    private void close(Activity activity) {
        activity.finish();
        idle(500);
        assertTrue(host.activities.isEmpty());
    }

    /** Moves the clock to the given elapsedRealtime. */
    private void at(long time) {
        // Callers pass times ahead of the current elapsedRealtime, so the idle span is positive.
        idle(time - SystemClock.elapsedRealtime());
    }

    private void idle(long millis) {
        // The looper runs first and the pump second, so activities started or finished by those
        // tasks are applied before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    /** The app's start as Android runs it, with the SDKs not yet started. */
    private void start() {
        // The flags are reset so that onCreate decides again which SDKs to start, and
        // assertStarted reads them back afterwards.
        for (String flag : new String[]{"adMobInitialized", "millennialInitialized", "appbrainInitialized"}) set(app, flag, false);
        prefs.edit().putLong("prefUpdateTimestamp", System.currentTimeMillis()).commit();
        app.onCreate();
    }

    private void assertStarted(boolean adMob, boolean millennial, boolean appBrain) {
        assertEquals("AdMob", adMob, get(app, "adMobInitialized"));
        assertEquals("Millennial Media", millennial, get(app, "millennialInitialized"));
        assertEquals("AppBrain", appBrain, get(app, "appbrainInitialized"));
    }

    private static boolean hasItem(MainActivity main, String title) {
        // A fresh RoboMenu on each call means the menu reflects the preferences at that moment.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) {
        try {
            // Only fields declared on the object's own class are found, not inherited ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an AssertionError rather than surfacing a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
