// Stand-in for AppBrain's AdSettings2: whether the SDK has started, and its start's options.
// initialize binds Preferences and reads DeviceInfo.
package com.appbrain.ads;

import android.content.Context;

import com.appbrain.common.DeviceInfo;

public final class AdSettings2 {
  private static final AdSettings2 instance = new AdSettings2();
  private volatile boolean initialized;
  private volatile boolean fromService;
  private volatile boolean optionEnabled;

  public static AdSettings2 getInstance() {
    return instance;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public synchronized void initialize(Context context, boolean fromService,
      boolean optionEnabled) {
    Preferences.init(context);
    DeviceInfo.init(context);
    this.fromService = fromService;
    this.optionEnabled = optionEnabled;
    initialized = true;
  }

  public boolean isOptionEnabled() {
    return optionEnabled;
  }
}
