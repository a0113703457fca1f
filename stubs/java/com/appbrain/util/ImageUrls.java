// Stand-in for AppBrain's ImageUrls: the URL of an image scaled to a height ("h=" in pixels).
package com.appbrain.util;

public final class ImageUrls {
  /** The side that the size is given for. */
  public enum Dimension {
    HEIGHT
  }

  private ImageUrls() {
  }

  /** The URL asking for the size; "" when there is no URL. */
  public static String resize(String url, int size, Dimension dimension) {
    if (url == null || url.length() == 0) {
      return "";
    }
    return url + (url.indexOf('?') < 0 ? "?" : "&") + "h=" + size;
  }
}
