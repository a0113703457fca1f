/*
 * Runs BannerController against configs fed in directly, with InMobiAppBrainBannerAdapter as a
 * mediated network whose callbacks the test invokes by hand. It checks the order in which options
 * are tried, the per-option results recorded in AdStats, the switch to fallback ids after a no
 * fill, the 5-second load timeout and the 60-second refresh. Time moves only through idle, which
 * runs the main looper's tasks that fall due. The helpers are static so that
 * InterstitialControllerTest reuses them.
 */
package com.appbrain.ads2;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.appbrain.AdId;
import com.appbrain.ads.Preferences;
import com.appbrain.data.messages.StatRequest;
import com.appbrain.inmobi.InMobiAppBrainBannerAdapter;
import com.appbrain.mediation.AppBrainBannerAdapter;
import com.appbrain.messages.AdOptionProto;
import com.appbrain.protocol.mediation.AdResult;
import com.appbrain.protocol.mediation.MediationConfig;
import com.appbrain.protocol.mediation.OptionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerControllerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();
  /**
   * Records each callback as a string, so a test can compare the whole sequence.
   */
  private final BannerController.BannerListener listener = new BannerController.BannerListener() {
    @Override public void setBannerView(View view) { events.add(view == null ? "no view" : "view"); }
    @Override public void onRefresh() { events.add("refresh"); }
    @Override public void onAdAvailable(boolean received) { events.add("available " + received); }
    @Override public void onNoFill() { events.add("no fill"); }
    @Override public void onAdClicked() { events.add("clicked"); }
  };

  /** A config of options given as provider, ad id, fallback id. */
  static MediationConfig config(String... options) {
    com.appbrain.data.messages.MediationConfig data =
        new com.appbrain.data.messages.MediationConfig();
    // options.length must be a multiple of three, because a partial last triple would index past
    // the end.
    for (int i = 0; i < options.length; i += 3) {
      data.options.add(new AdOptionProto(options[i], options[i + 1], options[i + 2]));
    }
    return new MediationConfig(data);
  }

  /** The option results of the unit's load still in progress. */
  static List<AdResult> results(String adUnitId) {
    List<AdResult> results = new ArrayList<>();
    // Reads the StatRequest under construction for the unit's LOADING entry. The entry leaves
    // LOADING when the load ends, and findEntry then returns null, so call this while a load is
    // still in progress.
    AdStats.Entry entry = AdStats.from(null).findEntry(adUnitId, AdStats.State.LOADING);
    for (OptionResult r : ((StatRequest) entry.builder.instance).optionResults) {
      results.add(r.result);
    }
    return results;
  }

  static void idle(long ms) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Before
  public void setUp() {
    Preferences.init(context);
    // The adapter's id list is static and survives between tests, so it is emptied here.
    InMobiAppBrainBannerAdapter.ids.clear();
  }

  private BannerController start(int id, MediationConfig config) {
    BannerController controller = BannerController.create(context, new AdId(id, true, false), listener);
    idle(0);
    // ConfigRequester has no server to ask here: no config is no fill.
    assertEquals(asList("no fill"), events);
    // Cleared so that each test sees only the events that follow its own config.
    events.clear();
    new BannerConfigCallback(controller).onResult(config);
    return controller;
  }

  @Test
  public void skipsMissingAdapterLoadsAppBrainAndRefreshes() {
    // MOPUB has no adapter here, so ADAPTER_NOT_FOUND is recorded and the controller moves
    // straight on to APPBRAIN.
    BannerController c = start(21, config("MOPUB", "m", null, "APPBRAIN", "a", null));
    idle(0);
    assertEquals(asList("view", "available true"), events);
    assertEquals(asList(AdResult.ADAPTER_NOT_FOUND, AdResult.SUCCESS), results(c.adUnitId));
    // The refresh fires exactly 60000 ms after the load: nothing happens at 59999 ms, and the
    // refresh comes 1 ms later.
    idle(59999);
    assertEquals(2, events.size());
    idle(1);
    assertEquals(asList("view", "available true", "refresh"), events);
  }

  @Test
  public void noFillMovesToFallbackIdsUntilExhausted() {
    BannerController c = start(22, config("INMOBI", "p1", "f1", "INMOBI", "p2", "f2",
        "INMOBI", "p3", "f3", "INMOBI", "p4", "f4"));
    // An ERROR on p1 moves to p2, which is still a primary id.
    InMobiAppBrainBannerAdapter.listener.onAdFailedToLoad(AdResult.ERROR);
    // The NO_FILL on p2 makes the next option load its fallback id, f3.
    InMobiAppBrainBannerAdapter.listener.onAdFailedToLoad(AdResult.NO_FILL);
    // Once off, retry stays off for other errors.
    InMobiAppBrainBannerAdapter.listener.onAdFailedToLoad(AdResult.ERROR);
    assertEquals(asList("p1", "p2", "f3", "f4"), InMobiAppBrainBannerAdapter.ids);
    ShadowLog.clear();
    InMobiAppBrainBannerAdapter.listener.onAdFailedToLoad(AdResult.NO_FILL);
    // Each option set a view. Once all four have failed, the view is cleared and the listener is
    // told no ad is available.
    assertEquals(asList("view", "view", "view", "view", "no view", "available false"), events);
    String stats = ShadowLog.getLogsForTag("AppBrain").get(0).msg;
    // The logged stat carries one result per option tried, four here, and the load's LOADING entry
    // is removed.
    assertEquals(stats, 4, stats.split("result=").length - 1);
    assertEquals(null, AdStats.from(context).findEntry(c.adUnitId, AdStats.State.LOADING));
  }

  @Test
  public void timeoutKeepsRetryAndVoidsItsLoadToken() {
    BannerController c = start(23, config("INMOBI", "p1", "f1", "INMOBI", "p2", "f2"));
    AppBrainBannerAdapter.Listener first = InMobiAppBrainBannerAdapter.listener;
    // At 4999 ms only p1 has been requested. At 5000 ms the timeout moves on to p2's primary id,
    // not its fallback.
    idle(4999);
    assertEquals(asList("p1"), InMobiAppBrainBannerAdapter.ids);
    idle(1);
    assertEquals(asList("p1", "p2"), InMobiAppBrainBannerAdapter.ids);
    // Load results on the timed-out option's listener are ignored, but its click still reaches the
    // banner listener.
    first.onAdLoaded();
    first.onAdFailedToLoad(AdResult.NO_FILL);
    assertEquals(asList("view", "view"), events);
    first.onAdClicked();
    InMobiAppBrainBannerAdapter.listener.onAdLoaded();
    assertEquals(asList("view", "view", "clicked", "available true"), events);
    assertEquals(asList(AdResult.TIMEOUT, AdResult.SUCCESS), results(c.adUnitId));
    // Once the controller is marked destroyed, neither clicks nor the 60-second refresh produce
    // events.
    c.destroyed = true;
    InMobiAppBrainBannerAdapter.listener.onAdClicked();
    idle(60000);
    assertEquals(4, events.size());
  }
}
