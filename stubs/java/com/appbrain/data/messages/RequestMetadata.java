// Stand-in for AppBrain's RequestMetadata message: the header that a mediation request carries.
package com.appbrain.data.messages;

import com.appbrain.encoding.MessageBase;
import com.appbrain.request.RequestHeader;

public final class RequestMetadata extends MessageBase {
  /** Builds a RequestMetadata. */
  public static final class Builder extends MessageBase.Builder {
    Builder(RequestMetadata instance) {
      super(instance, false);
    }

    public Builder setHeader(RequestHeader.Builder header) {
      copyOnWrite();
      ((RequestMetadata) instance).header = (RequestHeader) header.build();
      return this;
    }
  }

  public RequestHeader header;

  public static Builder newBuilder() {
    return new Builder(new RequestMetadata());
  }
}
