// Stand-in for AppBrain's common MainThread: posts to, and checks for, the main looper.
package com.appbrain.common;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
  private MainThread() {
  }

  public static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  /** Throws IllegalStateException on the main thread. */
  public static void checkNotMainThread() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Called on the main thread");
    }
  }
}
