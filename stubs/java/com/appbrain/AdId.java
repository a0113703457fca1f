// Stand-in for AppBrain's AdId: the id of an ad placement and the ad types it may serve.
package com.appbrain;

public final class AdId {
  public final int id;
  public final boolean bannerEnabled;
  public final boolean interstitialEnabled;

  public AdId(int id, boolean bannerEnabled, boolean interstitialEnabled) {
    this.id = id;
    this.bannerEnabled = bannerEnabled;
    this.interstitialEnabled = interstitialEnabled;
  }

  /** Reads an id written as its decimal number; null when the text is no number. */
  public static AdId parse(String text) {
    try {
      return new AdId(Integer.parseInt(text.trim()), true, true);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Two AdIds are the same placement when their numbers are equal. */
  @Override
  public boolean equals(Object o) {
    return o instanceof AdId && ((AdId) o).id == id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public String toString() {
    return String.valueOf(id);
  }
}
