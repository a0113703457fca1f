// Stand-in for AppBrain's AdIdProto message: an ad id with the ad type it is asked for.
package com.appbrain.model.proto;

import com.appbrain.encoding.MessageBase;

public final class AdIdProto extends MessageBase {
  /** The ad types. */
  public enum AdType {
    BANNER, INTERSTITIAL
  }

  /** Builds an AdIdProto. */
  public static final class Builder extends MessageBase.Builder {
    Builder(AdIdProto instance) {
      super(instance, false);
    }
  }

  public AdType type;
  public int id;

  public static Builder newBuilder() {
    return new Builder(new AdIdProto());
  }

  public static void setType(AdIdProto message, AdType type) {
    message.type = type;
  }

  public static void setId(AdIdProto message, int id) {
    message.id = id;
  }
}
