/*
 * Handles the mediation config result for an InterstitialController. A destroyed controller
 * ignores the result. A null or empty config destroys the controller and reports NO_FILL.
 * Otherwise the config is saved to stats and fed to the waterfall, and loading starts with retry
 * enabled.
 */
package com.appbrain.ads2;

import com.appbrain.AdLoadResult;
import com.appbrain.protocol.mediation.MediationConfig;
import com.appbrain.util.Callback;

/**
 * Receives the mediation config for the controller asynchronously.
 */
public final class InterstitialConfigCallback implements Callback {
  final InterstitialController controller;

  public InterstitialConfigCallback(InterstitialController controller) {
    this.controller = controller;
  }

  @Override
  public final void onResult(Object obj) {
    MediationConfig mc = (MediationConfig) obj;
    // Might have gotten destroyed while we were waiting.
    if (controller.isDestroyed()) {
      return;
    }
    if (mc == null || mc.getOptionCount() == 0) {
      InterstitialController.getTag();
      new StringBuilder("No mediation config response: ").append(controller.adId).append(", ")
          .append(mc);
      // destroy runs before onFailed, so a listener that calls destroy again hits the isDestroyed
      // guard.
      controller.destroy();
      controller.listener.onFailed(AdLoadResult.Status.NO_FILL);
      return;
    }
    AdStats.from(controller.context).saveMediationConfig(controller.adUnitId, mc.data);
    controller.waterfall.setConfig(mc);
    InterstitialController.loadNext(controller, true);
  }
}
