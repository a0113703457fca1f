// Stand-in for AppBrain's ActivityUtils: finds the activity of a context.
package com.appbrain.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class ActivityUtils {
  private ActivityUtils() {
  }

  /** The activity that the context is or wraps, or null. */
  public static Activity getActivity(Context context) {
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }
}
