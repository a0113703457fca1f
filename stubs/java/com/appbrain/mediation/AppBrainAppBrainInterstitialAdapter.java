// Stand-in for AppBrain's own interstitial adapter of its mediation (the APPBRAIN provider). No
// network: a request answers its listener on the main looper, an error (invalid request) when the
// ad id is empty, else loaded; a loaded interstitial, shown, reports opened (displayed), then closed
// (dismissed). Nothing is reported after onDestroy.
package com.appbrain.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appbrain.protocol.mediation.AdResult;

public final class AppBrainAppBrainInterstitialAdapter implements AppBrainInterstitialAdapter {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Listener listener;
  private boolean loaded;
  private boolean destroyed;

  @Override
  public void requestInterstitialAd(Context context, final String adId, Listener listener) {
    this.listener = listener;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          return;
        }
        if (adId == null || adId.length() == 0) {
          AppBrainAppBrainInterstitialAdapter.this.listener.onAdFailedToLoad(AdResult.ERROR);
        } else {
          loaded = true;
          AppBrainAppBrainInterstitialAdapter.this.listener.onAdLoaded();
        }
      }
    });
  }

  @Override
  public boolean showInterstitial() {
    if (!loaded || destroyed) {
      return false;
    }
    loaded = false;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!destroyed) {
          listener.onAdOpened();
        }
      }
    });
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!destroyed) {
          listener.onAdClosed();
        }
      }
    });
    return true;
  }

  @Override
  public void onDestroy() {
    destroyed = true;
  }
}
