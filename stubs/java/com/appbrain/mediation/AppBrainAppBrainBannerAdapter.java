// Stand-in for AppBrain's own banner adapter of its mediation (the APPBRAIN provider). No network:
// a load answers its listener on the main looper, an error (invalid request) when the ad id is
// empty, else loaded. The banner's view is a plain FrameLayout.
package com.appbrain.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.appbrain.protocol.mediation.AdResult;

public final class AppBrainAppBrainBannerAdapter implements AppBrainBannerAdapter {
  @Override
  public Banner createBanner(Context context, final String adId, final Listener listener) {
    final FrameLayout view = new FrameLayout(context);
    return new Banner() {
      private boolean destroyed;

      @Override
      public View getView() {
        return view;
      }

      @Override
      public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (destroyed) {
              return;
            }
            if (adId == null || adId.length() == 0) {
              listener.onAdFailedToLoad(AdResult.ERROR);
            } else {
              listener.onAdLoaded();
            }
          }
        });
      }

      @Override
      public void destroy() {
        destroyed = true;
      }
    };
  }
}
