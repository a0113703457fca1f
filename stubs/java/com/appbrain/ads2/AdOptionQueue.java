// Stand-in for AppBrain's AdOptionQueue: hands out the options of the config that it was given,
// in order, then null.
package com.appbrain.ads2;

import com.appbrain.protocol.mediation.AdOption;
import com.appbrain.protocol.mediation.MediationConfig;

public final class AdOptionQueue {
  private MediationConfig config;
  private int next;

  public synchronized void setConfig(MediationConfig config) {
    this.config = config;
    next = 0;
  }

  public synchronized AdOption next() {
    if (config == null || next >= config.getOptionCount()) {
      return null;
    }
    return config.getOption(next++);
  }
}
