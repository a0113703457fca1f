/*
 * Checks a handler when the show timeout expires. If the handler is still SHOWING, neither opened
 * nor failed, it reports TIMEOUT through onShowFailed, which records the error on the SHOWING
 * stats entry and destroys the controller.
 */
package com.appbrain.ads2;

import com.appbrain.protocol.mediation.AdResult;

/**
 * Gives up on showing interstitials after a given timeout.
 */
public final class InterstitialShowTimeoutTask implements Runnable {
  final InterstitialController.InterstitialAdHandler handler;

  public InterstitialShowTimeoutTask(InterstitialController.InterstitialAdHandler handler) {
    this.handler = handler;
  }

  @Override
  public final void run() {
    if (handler.state != InterstitialController.InterstitialState.SHOWING) {
      return;
    }
    InterstitialController.getTag();
    new StringBuilder().append(handler.adOption.getProvider())
        .append(" showing interstitial timeout out");
    handler.onShowFailed(AdResult.TIMEOUT);
  }
}
