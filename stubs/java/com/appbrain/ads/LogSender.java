// Stand-in for AppBrain's LogSender: reports of the SDK to its server. Sends nothing (no network
// here): writes each report to android.util.Log (tag AppBrain).
package com.appbrain.ads;

import android.content.Context;
import android.util.Log;

public final class LogSender {
  private static final LogSender instance = new LogSender();

  public static LogSender getInstance(Context context) {
    return instance;
  }

  public void logViewError(String tag, int sampleCount) {
    Log.println(Log.INFO, "AppBrain", "View error report: " + tag + ", sample 1/" + (1 << sampleCount));
  }
}
