// Stand-in for AppBrain's MediationConfig: a mediation config message read into its options.
package com.appbrain.protocol.mediation;

import com.appbrain.messages.AdOptionProto;

import java.util.ArrayList;
import java.util.List;

public final class MediationConfig {
  public final com.appbrain.data.messages.MediationConfig data;
  private final List<AdOption> options = new ArrayList<AdOption>();

  public MediationConfig(com.appbrain.data.messages.MediationConfig data) {
    this.data = data;
    for (AdOptionProto option : data.options) {
      options.add(new AdOption(option));
    }
  }

  public int getOptionCount() {
    return options.size();
  }

  public AdOption getOption(int index) {
    return options.get(index);
  }

  @Override
  public String toString() {
    return options.toString();
  }
}
