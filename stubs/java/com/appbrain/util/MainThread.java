// Stand-in for AppBrain's util MainThread: posts to, and checks for, the main looper.
package com.appbrain.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MainThread {
  private MainThread() {
  }

  public static void postDelayed(Runnable runnable, long delayMillis) {
    new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
  }

  /** Throws IllegalStateException off the main thread. */
  public static void checkMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Not called on the main thread");
    }
  }

  /** The activity that the context is or wraps, or null. */
  public static Activity getActivity(Context context) {
    return ActivityUtils.getActivity(context);
  }
}
