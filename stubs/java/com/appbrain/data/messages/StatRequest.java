// Stand-in for AppBrain's StatRequest message: the mediation statistics of one load of an ad unit.
package com.appbrain.data.messages;

import com.appbrain.encoding.MessageBase;
import com.appbrain.protocol.mediation.OptionResult;

import java.util.ArrayList;
import java.util.List;

public final class StatRequest extends MessageBase {
  /** Builds a StatRequest. */
  public static final class Builder extends MessageBase.Builder {
    Builder(StatRequest instance, boolean shared) {
      super(instance, shared);
    }

    public Builder setAdUnitId(String adUnitId) {
      copyOnWrite();
      ((StatRequest) instance).adUnitId = adUnitId;
      return this;
    }

    public Builder addOptionResult(OptionResult.Builder result) {
      copyOnWrite();
      ((StatRequest) instance).optionResults.add((OptionResult) result.build());
      return this;
    }

    public Builder setOpened() {
      copyOnWrite();
      ((StatRequest) instance).opened = true;
      return this;
    }

    public Builder setClicked() {
      copyOnWrite();
      ((StatRequest) instance).clicked = true;
      return this;
    }

    public Builder setClosed() {
      copyOnWrite();
      ((StatRequest) instance).closed = true;
      return this;
    }
  }

  public RequestMetadata metadata;
  public String adUnitId;
  public final List<OptionResult> optionResults = new ArrayList<OptionResult>();
  public boolean opened;
  public boolean clicked;
  public boolean closed;

  public static Builder newBuilder() {
    return new Builder(new StatRequest(), false);
  }

  @Override
  public Builder toBuilder() {
    return new Builder(this, true);
  }

  public static void setMetadata(StatRequest message, RequestMetadata.Builder metadata) {
    message.metadata = (RequestMetadata) metadata.build();
  }
}
