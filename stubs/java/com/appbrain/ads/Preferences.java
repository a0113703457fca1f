// Stand-in for AppBrain's settings store (com.appbrain.ads.Preferences): the settings that its
// server sends, kept in SharedPreferences once init(Context) has run; before that every getter
// answers the default it is given.
package com.appbrain.ads;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {
  private static final String NAME = "appbrain_settings";
  private static final Preferences instance = new Preferences();

  /** Null until init(Context). */
  public volatile SharedPreferences sharedPreferences;
  /** Version of the server's settings; 0 until a config has been stored. */
  public volatile long version;

  public static Preferences getInstance() {
    return instance;
  }

  /** Binds the settings to the app's SharedPreferences (the SDK's start calls this). */
  public static void init(Context context) {
    SharedPreferences prefs =
        context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    instance.version = prefs.getLong("version", 0);
    instance.sharedPreferences = prefs;
  }

  public String getString(String key, String defValue) {
    SharedPreferences prefs = sharedPreferences;
    return prefs == null ? defValue : prefs.getString(key, defValue);
  }

  public int getInt(String key, int defValue) {
    SharedPreferences prefs = sharedPreferences;
    return prefs == null ? defValue : prefs.getInt(key, defValue);
  }

  public long getLong(String key, long defValue) {
    SharedPreferences prefs = sharedPreferences;
    return prefs == null ? defValue : prefs.getLong(key, defValue);
  }

  /** The id that the server gave this install, or null. */
  public String getDynamicId() {
    return getString("dynid", null);
  }
}
