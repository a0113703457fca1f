// Stand-in for AppBrain's AdOptionProto message (com.appbrain.messages): one option of a mediation
// config, naming its provider (an AdProvider name) and its ad ids.
package com.appbrain.messages;

import com.appbrain.encoding.MessageBase;

public final class AdOptionProto extends MessageBase {
  public final String provider;
  public final String adId;
  /** Null when the option has none. */
  public final String fallbackAdId;

  public AdOptionProto(String provider, String adId, String fallbackAdId) {
    this.provider = provider;
    this.adId = adId;
    this.fallbackAdId = fallbackAdId;
  }
}
