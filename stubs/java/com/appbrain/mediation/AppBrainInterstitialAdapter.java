// Stand-in for AppBrain's AppBrainInterstitialAdapter: what a mediated network's interstitial
// adapter does.
package com.appbrain.mediation;

import android.content.Context;

import com.appbrain.protocol.mediation.AdResult;

public interface AppBrainInterstitialAdapter {
  /** Told by an interstitial of its load, show and clicks. */
  interface Listener {
    void onAdLoaded();

    void onAdFailedToLoad(AdResult result);

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();
  }

  void requestInterstitialAd(Context context, String adId, Listener listener);

  boolean showInterstitial();

  void onDestroy();
}
