// Stand-in for AppBrain's WebViewUtils: sets a WebView up for an HTML ad.
package com.appbrain.util;

import android.graphics.Color;
import android.webkit.WebView;

public final class WebViewUtils {
  private WebViewUtils() {
  }

  public static void configure(WebView webView) {
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setBackgroundColor(Color.TRANSPARENT);
  }
}
