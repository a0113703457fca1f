// Stand-in for AppBrain's AdViewProvider: an ad that makes its view for the space it is given.
package com.appbrain.ads;

import android.view.View;

public abstract class AdViewProvider {
  /** How an ad fits a space. */
  public static final class Mode {
    public static final int NORMAL = 0;
    public static final int FALLBACK = 1;
    public static final int NONE = 2;

    private Mode() {
    }
  }

  /** A standard banner's size in pixels; a smaller space gets the fallback design. */
  static final int MIN_WIDTH = 320;
  static final int MIN_HEIGHT = 50;

  /** The view of an ad and the URL that it reports. */
  public static final class Result {
    public final View view;
    public final String url;

    public Result(View view, String url) {
      this.view = view;
      this.url = url;
    }
  }

  public abstract Result createView(int availWidth, int availHeight);

  /** NONE for no space, FALLBACK for less than a standard banner, else NORMAL. */
  protected int getMode(int availWidth, int availHeight) {
    if (availWidth <= 0 || availHeight <= 0) {
      return Mode.NONE;
    }
    return availWidth < MIN_WIDTH || availHeight < MIN_HEIGHT ? Mode.FALLBACK : Mode.NORMAL;
  }
}
