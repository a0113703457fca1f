// Stand-in for AppBrain's AdUnitTags: the tag that a tracked URL carries for an ad unit.
package com.appbrain.ads;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class AdUnitTags {
  private AdUnitTags() {
  }

  /** The ad unit, URL-encoded for a query value; null when there is none. */
  public static String fromAdUnit(String adUnit) {
    if (adUnit == null || adUnit.length() == 0) {
      return null;
    }
    try {
      return URLEncoder.encode(adUnit, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }
}
