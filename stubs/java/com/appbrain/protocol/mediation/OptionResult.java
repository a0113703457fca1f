// Stand-in for AppBrain's OptionResult message: the outcome of one option in a mediation stat.
package com.appbrain.protocol.mediation;

import com.appbrain.encoding.MessageBase;
import com.appbrain.messages.AdOptionProto;

public final class OptionResult extends MessageBase {
  /** Builds an OptionResult. */
  public static final class Builder extends MessageBase.Builder {
    Builder(OptionResult instance) {
      super(instance, false);
    }

    public Builder setOption(AdOptionProto option) {
      copyOnWrite();
      ((OptionResult) instance).option = option;
      return this;
    }

    public Builder setResult(AdResult result) {
      copyOnWrite();
      ((OptionResult) instance).result = result;
      return this;
    }
  }

  public AdOptionProto option;
  public AdResult result;

  public static Builder newBuilder() {
    return new Builder(new OptionResult());
  }
}
