/*
 * Holds the shared server constants: a flag for API level 10 or higher, and host lists parsed from
 * comma-separated URL strings. The SDK and promo lists have two hosts each, while the single promo
 * and mediation lists have one.
 */
package com.appbrain.ads;

import android.os.Build;

import com.appbrain.common.net.HostList;

/** Server URL constants. */
public final class ServerUrls {
  /** Whether the device runs API level 10 or higher. */
  public static final boolean supportsApi10;

  static final HostList sdkHosts = HostList.parse("https://sdk.primary.example,"
      + "https://sdk-b.secondary.example").build();

  static final HostList promoHosts;
  static final HostList promoHost;
  static final HostList mediationHost;

  static {
    // GINGERBREAD_MR1 is API level 10.
    supportsApi10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    promoHosts = HostList.parse("https://promo-a.secondary.example,"
         + "https://promo-b.secondary.example").build();

    promoHost = HostList.parse("https://promo-a.secondary.example").build();
    mediationHost = HostList.parse("https://mediation1.secondary.example").build();
  }
}
