// Stand-in for AppBrain's ApiUrlBuilder: the URL of a server action, on the first host.
package com.appbrain.common.url;

import java.util.List;

public final class ApiUrlBuilder {
  private final List<String> hosts;
  private final String path;

  public ApiUrlBuilder(List<String> hosts, String path) {
    this.hosts = hosts;
    this.path = path;
  }

  public String build(String action) {
    return hosts.get(0) + path + action;
  }
}
