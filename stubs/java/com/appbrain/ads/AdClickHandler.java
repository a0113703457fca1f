// Stand-in for AppBrain's AdClickHandler: opens a clicked offer and notes the click.
package com.appbrain.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public final class AdClickHandler {
  /** What a click is about. */
  public static final class ClickInfo {
    final boolean trackClick;
    final String packageName;
    final String url;
    final String trackingToken;
    final int clickOptions;

    public ClickInfo(boolean trackClick, String packageName, String url, String trackingToken,
        int clickOptions) {
      this.trackClick = trackClick;
      this.packageName = packageName;
      this.url = url;
      this.trackingToken = trackingToken;
      this.clickOptions = clickOptions;
    }
  }

  private AdClickHandler() {
  }

  /** Views the destination, or the click URL when the offer has none. */
  public static void open(Context context, String destination, ClickInfo info) {
    String target = TextUtils.isEmpty(destination) ? info.url : destination;
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Log.println(Log.WARN, "AppBrain", "No app opens " + target);
    }
  }

  /** Sends nothing (no network here): writes the click that would be reported to the log. */
  public static void registerClick(Context context, String packageName, String url,
      String trackingToken) {
    Log.println(Log.INFO, "AppBrain",
        "Click on " + packageName + ", url " + url + ", token " + trackingToken);
  }
}
