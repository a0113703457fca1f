// Stand-in for AppBrain's ConfigRequest message: a request for a mediation config.
package com.appbrain.data.messages;

import com.appbrain.encoding.MessageBase;

public final class ConfigRequest extends MessageBase {
  /** Builds a ConfigRequest. */
  public static final class Builder extends MessageBase.Builder {
    Builder(ConfigRequest instance, boolean shared) {
      super(instance, shared);
    }
  }

  public RequestMetadata metadata;

  public static Builder newBuilder() {
    return new Builder(new ConfigRequest(), false);
  }

  @Override
  public Builder toBuilder() {
    return new Builder(this, true);
  }

  public static void setMetadata(ConfigRequest message, RequestMetadata.Builder metadata) {
    message.metadata = (RequestMetadata) metadata.build();
  }
}
