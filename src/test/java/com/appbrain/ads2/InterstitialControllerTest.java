/*
 * Runs InterstitialController against configs fed in directly, stepping each InterstitialAdHandler
 * through LOADING, LOADED, SHOWING, OPENED and DONE. InMobiAppBrainInterstitialAdapter serves as
 * an adapter whose callbacks the test invokes by hand. The tests cover the 10-second load timeout,
 * a no fill moving to fallback ids, the show timeout, teardown with the activity, and a missing
 * config. The controller's current handler is replaced as each option is tried and is cleared when
 * the controller ends.
 */
package com.appbrain.ads2;

import static android.os.Looper.getMainLooper;
import static com.appbrain.ads2.BannerControllerTest.config;
import static com.appbrain.ads2.BannerControllerTest.idle;
import static com.appbrain.ads2.InterstitialController.InterstitialState.DONE;
import static com.appbrain.ads2.InterstitialController.InterstitialState.LOADED;
import static com.appbrain.ads2.InterstitialController.InterstitialState.LOADING;
import static com.appbrain.ads2.InterstitialController.InterstitialState.OPENED;
import static com.appbrain.ads2.InterstitialController.InterstitialState.SHOWING;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.appbrain.AdId;
import com.appbrain.AdLoadResult;
import com.appbrain.ads.ActivityLifecycleHelper;
import com.appbrain.ads.Preferences;
import com.appbrain.inmobi.InMobiAppBrainInterstitialAdapter;
import com.appbrain.protocol.mediation.AdProvider;
import com.appbrain.protocol.mediation.AdResult;
import com.appbrain.util.MainThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {
  private final List<String> events = new ArrayList<>();
  /**
   * Records each callback as a string, so a test can compare the whole sequence.
   */
  private final InterstitialController.InterstitialListener listener =
      new InterstitialController.InterstitialListener() {
    @Override public void onLoaded() { events.add("loaded"); }
    @Override public void onFailed(AdLoadResult.Status status) { events.add("failed " + status); }
    @Override public void onOpened() { events.add("opened"); }
    @Override public void onClicked() { events.add("clicked"); }
    @Override public void onClosed() { events.add("closed"); }
  };
  private ActivityController<Activity> activity;

  @Before
  public void setUp() throws Exception {
    // The helper registers with the first Application only; each test has a new one.
    Field instance = ActivityLifecycleHelper.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // A real activity is built because the controller is tied to it and ends when the activity is
    // destroyed.
    activity = Robolectric.buildActivity(Activity.class).setup();
    Preferences.init(activity.get());
    // The adapter's counters are static and persist across tests, so both are reset.
    InMobiAppBrainInterstitialAdapter.ids.clear();
    InMobiAppBrainInterstitialAdapter.destroyed = 0;
  }

  private InterstitialController start(int id, String... options) {
    InterstitialController c =
        InterstitialController.create(activity.get(), new AdId(id, false, true), listener);
    // The config is handed over at once, without idling first, and these tests see no failure
    // event before it.
    new InterstitialConfigCallback(c).onResult(config(options));
    return c;
  }

  @Test
  public void loadsShowsOpensAndCloses() {
    InterstitialController c = start(31, "FACEBOOK", "f", null, "APPBRAIN", "a", null);
    InterstitialController.InterstitialAdHandler h = c.current;
    // FACEBOOK has no adapter, so the handler for the APPBRAIN option is the current one.
    assertEquals(AdProvider.APPBRAIN, h.adOption.getProvider());
    assertEquals(LOADING, h.state);
    // The AppBrain load completes on the next looper pass.
    idle(0);
    assertEquals(LOADED, h.state);
    // A click while the handler is only LOADED is not reported. Only the click after opening
    // reaches the listener.
    h.onAdClicked();
    // show() is called on the adapter directly, so the handler's state is set to SHOWING by hand
    // first.
    h.state = SHOWING;
    assertTrue(h.adapter.show());
    // One task moves the handler to OPENED. The tasks left for the next idle close the ad and end
    // the controller.
    shadowOf(getMainLooper()).runOneTask();
    assertEquals(OPENED, h.state);
    h.onAdClicked();
    ShadowLog.clear();
    idle(0);
    assertEquals(DONE, h.state);
    assertTrue(c.isDestroyed());
    assertNull(c.current);
    assertEquals(asList("loaded", "opened", "clicked", "closed"), events);
    // The stats line for the unit records the missing adapter, the success, and the opened,
    // clicked and closed flags.
    String stats = ShadowLog.getLogsForTag("AppBrain").get(0).msg;
    assertTrue(stats, stats.contains("INTERSTITIAL-31") && stats.contains("ADAPTER_NOT_FOUND")
        && stats.contains("SUCCESS") && stats.contains("opened=true")
        && stats.contains("clicked=true") && stats.contains("closed=true"));
    // Nothing more arrives once the controller has ended.
    idle(10000);
    assertEquals(4, events.size());
  }

  @Test
  public void loadTimeoutKeepsRetryAndNoFillMovesToFallbackIds() {
    InterstitialController c = start(32, "INMOBI", "p1", "f1", "INMOBI", "p2", "f2",
        "INMOBI", "p3", "f3", "INMOBI", "p4", "f4");
    InterstitialController.InterstitialAdHandler first = c.current;
    // Interstitial loads time out after 10000 ms: only p1 has been requested at 9999 ms, and p2
    // follows at 10000 ms.
    idle(9999);
    assertEquals(asList("p1"), InMobiAppBrainInterstitialAdapter.ids);
    idle(1);
    assertEquals(asList("p1", "p2"), InMobiAppBrainInterstitialAdapter.ids);
    // The timed-out handler is DONE and its adapter has been destroyed once, and its later
    // onAdLoaded adds no event.
    assertEquals(DONE, first.state);
    assertEquals(1, InMobiAppBrainInterstitialAdapter.destroyed);
    first.onAdLoaded();
    // As with banners, the timeout keeps primary ids, a no fill moves on to fallback ids, and the
    // error after it stays on fallback ids.
    c.current.onAdFailedToLoad(AdResult.NO_FILL);
    c.current.onAdFailedToLoad(AdResult.ERROR);
    assertEquals(asList("p1", "p2", "f3", "f4"), InMobiAppBrainInterstitialAdapter.ids);
    assertEquals(asList(AdResult.TIMEOUT, AdResult.NO_FILL, AdResult.ERROR),
        BannerControllerTest.results(c.adUnitId));
    // When all four options have failed, one NO_FILL failure is reported and the controller ends.
    c.current.onAdFailedToLoad(AdResult.NO_FILL);
    assertEquals(asList("failed NO_FILL"), events);
    assertTrue(c.isDestroyed());
  }

  @Test
  public void showTimeoutOrShowErrorEndsAShowingAdOnly() {
    InterstitialController c = start(33, "INMOBI", "p1", null);
    InterstitialController.InterstitialAdHandler h = c.current;
    // The stats entry and the handler are both put in their showing state before the show timeout
    // task is posted.
    h.onAdLoaded();
    AdStats stats = AdStats.from(activity.get());
    AdStats.Entry entry = stats.findEntry(c.adUnitId, AdStats.State.LOADING);
    entry.state = AdStats.State.SHOWING;
    stats.saveEntry(entry);
    h.state = SHOWING;
    // The show timeout for this controller is 3000 ms.
    assertEquals(3000, InterstitialController.getShowTimeoutMs(c));
    MainThread.postDelayed(new InterstitialShowTimeoutTask(h), 3000);
    ShadowLog.clear();
    idle(3000);
    assertEquals(DONE, h.state);
    assertTrue(c.isDestroyed());
    assertTrue(ShadowLog.getLogsForTag("AppBrain").get(0).msg.contains("result=TIMEOUT"));

    InterstitialController opened = start(34, "INMOBI", "p1", null);
    InterstitialController shown = start(35, "INMOBI", "p1", null);
    opened.current.onAdLoaded();
    shown.current.onAdLoaded();
    opened.current.state = SHOWING;
    // The timeout ends only a handler that is still SHOWING, so an OPENED one is left as it is.
    opened.current.onAdOpened();
    new InterstitialShowTimeoutTask(opened.current).run();
    assertEquals(OPENED, opened.current.state);
    shown.current.state = SHOWING;
    // An error while showing ends the controller without an onFailed call. The events hold only
    // the three loads and the one open.
    shown.current.onAdFailedToLoad(AdResult.ERROR);
    assertTrue(shown.isDestroyed());
    assertEquals(asList("loaded", "loaded", "loaded", "opened"), events);
  }

  @Test
  public void destroyedWithItsActivityOrWithoutConfig() {
    InterstitialController c = start(36, "INMOBI", "p1", null);
    InterstitialController.InterstitialAdHandler h = c.current;
    // Destroying the activity ends the controller and destroys its adapter once. A later load
    // callback leaves the handler DONE and reports nothing.
    activity.pause().stop().destroy();
    assertTrue(c.isDestroyed());
    assertEquals(1, InMobiAppBrainInterstitialAdapter.destroyed);
    h.onAdLoaded();
    assertEquals(DONE, h.state);
    InterstitialController none =
        InterstitialController.create(activity.get(), new AdId(37, false, true), listener);
    // A null config ends the controller with a NO_FILL failure.
    new InterstitialConfigCallback(none).onResult(null);
    assertTrue(none.isDestroyed());
    assertEquals(asList("failed NO_FILL"), events);
  }
}
