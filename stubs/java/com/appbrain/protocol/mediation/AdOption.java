// Stand-in for AppBrain's AdOption: one option of a mediation config, read from its message.
package com.appbrain.protocol.mediation;

import com.appbrain.messages.AdOptionProto;

public final class AdOption {
  public final AdOptionProto proto;
  public final String adId;
  public final String fallbackAdId;

  public AdOption(AdOptionProto proto) {
    this.proto = proto;
    this.adId = proto.adId;
    this.fallbackAdId = proto.fallbackAdId;
  }

  /** The provider that the message names; null when this client knows no such provider. */
  public AdProvider getProvider() {
    try {
      return AdProvider.valueOf(proto.provider);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Valid when its provider is known here. */
  public boolean isValid() {
    return getProvider() != null;
  }

  public boolean hasFallbackAdId() {
    return fallbackAdId != null;
  }

  @Override
  public String toString() {
    return proto.provider + " " + adId + (hasFallbackAdId() ? " / " + fallbackAdId : "");
  }
}
