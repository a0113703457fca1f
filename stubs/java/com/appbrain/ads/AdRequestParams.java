// Stand-in for AppBrain's AdRequestParams: what a banner request asks for, and whom a click is told.
package com.appbrain.ads;

import com.appbrain.AdId;

public final class AdRequestParams {
  /** A design that the app forces, or null to pick one. */
  public BannerDesigns.Design forcedDesign;
  public int designIndex = -1;
  public int styleIndex;
  /** The ad id of the placement, or null. */
  public AdId settings;
  /** The ListenerRegistry id of the app's listener; -1 for none. */
  public int listenerId = -1;

  public void notifyClicked() {
    ListenerRegistry.dispatchEvent(listenerId, ListenerRegistry.EventType.AD_CLICKED);
  }
}
