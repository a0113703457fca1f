/*
 * Records each requested ad id in order and keeps the latest banner listener in a static field, so
 * a test decides when and how each load answers. load and destroy do nothing.
 */
package com.appbrain.inmobi;

import android.content.Context;
import android.view.View;

import com.appbrain.mediation.AppBrainBannerAdapter;

import java.util.ArrayList;
import java.util.List;

/** Test adapter under a name AdapterFactory loads: its banners answer when the test says so. */
public class InMobiAppBrainBannerAdapter implements AppBrainBannerAdapter {
  public static final List<String> ids = new ArrayList<>();
  /**
   * Replaced on every createBanner, so a test that needs an earlier banner's listener must save it
   * first.
   */
  public static Listener listener;

  @Override
  public Banner createBanner(final Context context, String adId, Listener listener) {
    ids.add(adId);
    InMobiAppBrainBannerAdapter.listener = listener;
    return new Banner() {
      final View view = new View(context);

      @Override
      public View getView() {
        return view;
      }

      @Override
      public void load() {
      }

      @Override
      public void destroy() {
      }
    };
  }
}
