/*
 * Drives one banner slot through a mediation waterfall on the main thread. create requests the
 * config, and BannerConfigCallback fills the waterfall and calls loadNext. loadNext tries options
 * until an adapter returns a banner, installs it, starts its load and posts a BannerTimeoutTask.
 * BannerAdListener and the timeout share a LoadToken per attempt; whichever acts first either
 * schedules refreshTask or calls loadNext again. The callbacks check destroyed before acting on
 * the controller.
 */
package com.appbrain.ads2;

import android.content.Context;
import android.view.View;

import com.appbrain.AdId;
import com.appbrain.ads.Preferences;
import com.appbrain.mediation.AppBrainBannerAdapter;
import com.appbrain.model.proto.AdIdProto;
import com.appbrain.protocol.mediation.AdOption;
import com.appbrain.protocol.mediation.AdResult;
import com.appbrain.util.MainThread;

/**
 * Handles an individual banner ad, including fetching of adapters and the like.
 */
public class BannerController {
  static final String TAG = BannerController.class.getSimpleName();
  public final String adUnitId;
  public final Context context;
  public boolean destroyed;
  public AppBrainBannerAdapter.Banner banner;
  final BannerListener listener;
  final AdId adId;
  final AdOptionQueue waterfall = new AdOptionQueue();
  final long loadTimeoutMs;
  final long refreshIntervalMs;

  /**
   * Listener for events that external consumers will care about.
   */
  public static interface BannerListener {
    void setBannerView(View view);

    void onRefresh();

    void onAdAvailable(boolean responseReceived);

    void onNoFill();

    void onAdClicked();
  }

  private BannerController(Context context, AdId adId, String adUnitId,
      BannerListener listener) {
    this.context = context;
    this.adId = adId;
    this.adUnitId = adUnitId;
    this.listener = listener;
    // Preference values, with defaults of 5000 ms for a banner load timeout and 60000 ms between
    // refreshes.
    loadTimeoutMs = Preferences.getInstance().getLong("medbaloti", 5000);
    refreshIntervalMs = Preferences.getInstance().getLong("medbarefti", 60000);
  }

  public static BannerController create(Context context, AdId adId, BannerListener
      listener) {
    String adUnitId =
        AdStats.from(context).getAdUnitId(adId, AdIdProto.AdType.BANNER);
    BannerController controller = new BannerController(context, adId, adUnitId, listener);
    // The callback may run after create returns; until then the waterfall is empty and nothing is
    // loaded.
    ConfigRequester.getInstance().request(controller.adId, AdIdProto.AdType.BANNER,
        new BannerConfigCallback(controller));
    return controller;
  }

  /**
   * Destroys the current banner, if any, and replaces it with the given one.
   */
  public final void setBanner(AppBrainBannerAdapter.Banner banner) {
    // The old banner is destroyed first, so the replaced banner is released before the new one is
    // shown; passing null clears the view.
    if (this.banner != null) {
      new StringBuilder("Destroying banner: ").append(this.banner);
      this.banner.destroy();
    }
    this.banner = banner;
    this.listener.setBannerView(banner == null ? null : banner.getView());
  }

  /**
   * Load the next banner in the waterfall. retryOnFailure selects between the option's ad id and
   * its fallback ad id.
   */
  static void loadNext(BannerController controller, boolean retryOnFailure) {
    LoadToken token;
    AppBrainBannerAdapter.Banner banner;
    AdOption option;
    while (true) {
      option = controller.waterfall.next();
      // When the waterfall is exhausted, this clears the banner, finishes the stats entry and
      // reports no ad with onAdAvailable(false).
      if (option == null) {
        controller.setBanner(null);
        AdStats.from(controller.context).finish(controller.adUnitId);
        controller.listener.onAdAvailable(false);
        return;
      }
      new StringBuilder("Creating adapter for ad option: ").append(option);
      AdapterFactory.BannerAdapterHolder adapter = AdapterFactory.createBannerAdapter(option);
      if (adapter == null) {
        AdStats.from(controller.context).recordResult(controller.adUnitId,
            option.proto, AdResult.ADAPTER_NOT_FOUND);
        continue;
      }
      // Each attempt gets a fresh token, so callbacks and timeouts from earlier attempts, whose
      // tokens are inactive, cannot affect this one.
      token = new LoadToken();
      String adId = AdapterFactory.pickAdId(option, retryOnFailure);
      banner = adapter.createBanner(controller.context, adId,
          new BannerAdListener(controller, token, option, retryOnFailure));
      // The banner is installed even when it is null, which destroys the previous banner and
      // clears the view before the next option is tried.
      controller.setBanner(banner);
      if (banner == null) {
        AdStats.from(controller.context).recordResult(controller.adUnitId,
            option.proto, AdResult.ERROR);
      } else {
        break;
      }
    }
    if (controller.banner == banner) {
      new StringBuilder("Loading banner: ").append(banner);
      banner.load();
      // The timeout shares this attempt's token; if the listener reports a result first, the task
      // finds the token inactive and returns.
      MainThread.postDelayed(new BannerTimeoutTask(controller, token, option, retryOnFailure),
          controller.loadTimeoutMs);
    }
  }

  /**
   * Tracks whether an ad loading task is still valid or not.
   */
  static final class LoadToken {
    boolean active = true;

    private LoadToken() {
    }
  }

  /**
   * Only notifies the listener; it does not reload anything by itself.
   */
  final Runnable refreshTask = new Runnable() {
    @Override
    public final void run() {
      if (!destroyed) {
        listener.onRefresh();
      }
    }
  };
}
