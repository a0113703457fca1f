// Stand-in for AppBrain's HostList: the hosts of one service, in order of preference. Its text is
// the comma-separated list that parse reads.
package com.appbrain.common.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HostList {
  /** Collects the hosts. */
  public static final class Builder {
    private final List<String> hosts = new ArrayList<String>();

    public HostList build() {
      return new HostList(hosts);
    }
  }

  private final List<String> hosts;

  private HostList(List<String> hosts) {
    this.hosts = Collections.unmodifiableList(new ArrayList<String>(hosts));
  }

  /** Reads a comma-separated list; blanks are dropped. */
  public static Builder parse(String hosts) {
    Builder builder = new Builder();
    for (String host : hosts.split(",")) {
      if (host.trim().length() > 0) {
        builder.hosts.add(host.trim());
      }
    }
    return builder;
  }

  public List<String> getHosts() {
    return hosts;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    for (String host : hosts) {
      text.append(text.length() == 0 ? "" : ",").append(host);
    }
    return text.toString();
  }
}
