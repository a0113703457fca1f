// Stand-in for AppBrain's Config: the SDK's build switches.
package com.appbrain.ads;

public final class Config {
  private static final Config instance = new Config();
  public volatile boolean debugEnabled;

  public static Config getInstance() {
    return instance;
  }
}
