/*
 * Fires loadTimeoutMs after a banner attempt starts. If that attempt's token is still active, it
 * marks the attempt finished, records TIMEOUT and calls loadNext with the same retry flag. Unlike
 * a load failure, the NO_FILL rule does not apply here.
 */
package com.appbrain.ads2;

import com.appbrain.protocol.mediation.AdOption;
import com.appbrain.protocol.mediation.AdResult;

/**
 * This task automatically times out banner loadings.
 */
final class BannerTimeoutTask implements Runnable {
  final BannerController controller;
  final BannerController.LoadToken token;
  final AdOption option;
  final boolean retryOnFailure;

  BannerTimeoutTask(BannerController controller, BannerController.LoadToken token,
      AdOption option, boolean retryOnFailure) {
    this.controller = controller;
    this.token = token;
    this.option = option;
    this.retryOnFailure = retryOnFailure;
  }

  @Override
  public final void run() {
    if (controller.destroyed || !token.active) {
      return;
    }
    token.active = false;
    AdStats.from(controller.context).recordResult(controller.adUnitId, option.proto,
        AdResult.TIMEOUT);
    BannerController.loadNext(controller, retryOnFailure);
  }
}
