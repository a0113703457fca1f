/*
 * Receives the mediation config requested in BannerController.create. A null or empty config
 * reports onNoFill. Otherwise the config is saved to stats, loaded into the waterfall, and the
 * first option is tried with retry enabled.
 */
package com.appbrain.ads2;

import com.appbrain.protocol.mediation.MediationConfig;
import com.appbrain.util.Callback;

/**
 * Callback for when the mediation config comes back for the banner controller.
 */
final class BannerConfigCallback implements Callback {
  final BannerController controller;

  BannerConfigCallback(BannerController controller) {
    this.controller = controller;
  }

  @Override
  public final void onResult(Object obj) {
    MediationConfig mc = (MediationConfig) obj;
    if (controller.destroyed) {
      return;
    }
    if (mc == null || mc.getOptionCount() == 0) {
      new StringBuilder("No mediation config response: ").append(controller.adId).append(", ")
          .append(mc);
      controller.listener.onNoFill();
      return;
    }
    AdStats.from(controller.context).saveMediationConfig(controller.adUnitId, mc.data);
    controller.waterfall.setConfig(mc);
    BannerController.loadNext(controller, true);
  }
}
