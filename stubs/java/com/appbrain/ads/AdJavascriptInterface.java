// Stand-in for AppBrain's AdJavascriptInterface: the object that an HTML ad's script is given.
package com.appbrain.ads;

import android.content.Context;

import com.appbrain.AdId;

public final class AdJavascriptInterface {
  final Context context;
  final boolean interstitial;
  final AdId adId;
  final String adUnit;

  public AdJavascriptInterface(Context context, boolean interstitial, AdId adId, String adUnit) {
    this.context = context;
    this.interstitial = interstitial;
    this.adId = adId;
    this.adUnit = adUnit;
  }
}
