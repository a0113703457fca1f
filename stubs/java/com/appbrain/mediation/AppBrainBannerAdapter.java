// Stand-in for AppBrain's AppBrainBannerAdapter: what a mediated network's banner adapter does.
package com.appbrain.mediation;

import android.content.Context;
import android.view.View;

import com.appbrain.protocol.mediation.AdResult;

public interface AppBrainBannerAdapter {
  /** Told by a banner of its load and clicks. */
  interface Listener {
    void onAdLoaded();

    void onAdFailedToLoad(AdResult result);

    void onAdClicked();
  }

  /** A banner of the network. */
  interface Banner {
    View getView();

    void load();

    void destroy();
  }

  Banner createBanner(Context context, String adId, Listener listener);
}
