// Stand-in for AppBrain's RequestHeader message: the device's RequestInfo that a request carries.
package com.appbrain.request;

import com.appbrain.encoding.MessageBase;
import com.appbrain.proto.requests.RequestInfo;

public final class RequestHeader extends MessageBase {
  /** Builds a RequestHeader. */
  public static final class Builder extends MessageBase.Builder {
    Builder(RequestHeader instance) {
      super(instance, false);
    }

    public Builder setRequestInfo(RequestInfo requestInfo) {
      copyOnWrite();
      ((RequestHeader) instance).requestInfo = requestInfo;
      return this;
    }
  }

  public RequestInfo requestInfo;

  public static Builder newBuilder() {
    return new Builder(new RequestHeader());
  }
}
