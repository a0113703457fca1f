// Stand-in for AppBrain's AdRepository: picks which offer of an ad response to show.
package com.appbrain.ads;

import android.content.Context;
import android.content.pm.PackageManager;

import com.appbrain.proto.ad.AdResponse;

public final class AdRepository {
  private static final AdRepository instance = new AdRepository();

  public static AdRepository getInstance() {
    return instance;
  }

  /** The first offer whose app is not installed yet; -1 when there is none. */
  public int pickOfferIndex(Context context, AdResponse response) {
    PackageManager pm = context.getPackageManager();
    for (int i = 0; i < response.getOfferCount(); i++) {
      String packageName = response.offers.get(i).packageName;
      if (packageName == null) {
        return i;
      }
      try {
        pm.getPackageInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
        return i;
      }
    }
    return -1;
  }
}
