// Stand-in for AppBrain's SystemInfo: facts of the system that requests report.
package com.appbrain.ads;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Base64;

public final class SystemInfo {
  private SystemInfo() {
  }

  /** Configuration.ORIENTATION_* of the screen. */
  public static int getAppOrientation() {
    return Resources.getSystem().getConfiguration().orientation;
  }

  /** The stored ad option message ("adoption", Base64), or null. */
  public static byte[] getAdOption() {
    String stored = Preferences.getInstance().getString("adoption", null);
    return stored == null ? null : Base64.decode(stored, Base64.DEFAULT);
  }

  /** The wall-clock time of the system's boot, in milliseconds. */
  public static long getSysClockTime() {
    return System.currentTimeMillis() - SystemClock.elapsedRealtime();
  }
}
