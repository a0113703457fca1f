/*
 * Runs loadTimeoutMs after an ad request. If the handler is still LOADING, it reports TIMEOUT
 * through onAdFailedToLoad, which marks the handler DONE and advances the waterfall with the retry
 * flag unchanged, since TIMEOUT is not NO_FILL.
 */
package com.appbrain.ads2;

import com.appbrain.protocol.mediation.AdResult;

/**
 * Kills interstitial adapters if they time out to execute their tasks.
 */
final class InterstitialLoadTimeoutTask implements Runnable {
  final InterstitialController.InterstitialAdHandler handler;

  InterstitialLoadTimeoutTask(InterstitialController.InterstitialAdHandler handler) {
    this.handler = handler;
  }

  @Override
  public final void run() {
    if (handler.state != InterstitialController.InterstitialState.LOADING) {
      return;
    }
    InterstitialController.getTag();
    new StringBuilder().append(handler.adOption.getProvider())
        .append(" loading interstitial timed out");
    handler.onAdFailedToLoad(AdResult.TIMEOUT);
  }
}
