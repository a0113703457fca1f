/**
 * Written in place of the file that an Android build generates, as for a release build.
 */
package com.talritra.soptohttp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
