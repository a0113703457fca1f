package com.appbrain.inmobi;

import android.content.Context;

import com.appbrain.mediation.AppBrainInterstitialAdapter;

import java.util.ArrayList;
import java.util.List;

/** Test adapter under a name AdapterFactory loads: it answers when the test says so. */
public class InMobiAppBrainInterstitialAdapter implements AppBrainInterstitialAdapter {
  public static final List<String> ids = new ArrayList<>();
  public static int destroyed;

  @Override
  public void requestInterstitialAd(Context context, String adId, Listener listener) {
    ids.add(adId);
  }

  @Override
  public boolean showInterstitial() {
    return true;
  }

  @Override
  public void onDestroy() {
    destroyed++;
  }
}
