/*
 * Receives one banner adapter's callbacks for a single load attempt, on the main thread. The
 * shared LoadToken lets only the first of load success, load failure or BannerTimeoutTask act;
 * later callbacks for that attempt return early. Success records stats and schedules a refresh,
 * while failure moves loadNext down the waterfall.
 */
package com.appbrain.ads2;

import com.appbrain.mediation.AppBrainBannerAdapter;
import com.appbrain.protocol.mediation.AdOption;
import com.appbrain.protocol.mediation.AdResult;
import com.appbrain.util.MainThread;

/**
 * Adapters call this to signal that ads have loaded, failed to load, or that they have been
 * clicked.
 */
final class BannerAdListener implements AppBrainBannerAdapter.Listener {
  final BannerController controller;
  final BannerController.LoadToken token;
  final AdOption option;
  final boolean retryOnFailure;

  BannerAdListener(BannerController controller, BannerController.LoadToken token,
      AdOption option, boolean retryOnFailure) {
    this.controller = controller;
    this.token = token;
    this.option = option;
    this.retryOnFailure = retryOnFailure;
  }

  @Override
  public final void onAdLoaded() {
    MainThread.checkMainThread();
    // Checked first so that callbacks arriving after destroy, or after the timeout has already
    // fired, are dropped.
    if (controller.destroyed || !token.active) {
      return;
    }
    token.active = false;
    AdStats.from(controller.context).recordResult(controller.adUnitId, option.proto,
        AdResult.SUCCESS);
    AdStats.from(controller.context).recordOpened(controller.adUnitId);
    controller.listener.onAdAvailable(true);
    new StringBuilder("Scheduling refresh in ").append(controller.refreshIntervalMs / 1000.0)
        .append(" secs.");
    // With the default of 60000 ms the refresh runs 60 s later, and refreshTask only calls
    // onRefresh if the controller is not destroyed.
    MainThread.postDelayed(controller.refreshTask, controller.refreshIntervalMs);
  }

  @Override
  public final void onAdFailedToLoad(AdResult result) {
    MainThread.checkMainThread();
    if (controller.destroyed || !token.active) {
      return;
    }
    token.active = false;
    new StringBuilder("Failed to load banner: ").append(result);
    AdStats.from(controller.context).recordResult(controller.adUnitId, option.proto, result);
    // A NO_FILL turns retry off, so the next option requests its fallback id if it has one; other
    // errors keep the current flag.
    BannerController.loadNext(controller,
        retryOnFailure && result != AdResult.NO_FILL);
  }

  @Override
  public final void onAdClicked() {
    MainThread.checkMainThread();
    // Clicks are not gated by the token, because the token is already inactive once the banner has
    // loaded.
    if (controller.destroyed) {
      return;
    }
    AdStats.from(controller.context).recordClicked(controller.adUnitId);
    controller.listener.onAdClicked();
  }
}
