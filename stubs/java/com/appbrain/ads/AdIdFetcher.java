// Stand-in for AppBrain's AdIdFetcher: the device's advertising id. Google Play services is not
// here; the id is read from the secure settings "advertising_id" and "limit_ad_tracking", where
// devices without Play services (Fire OS) keep it.
package com.appbrain.ads;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

public final class AdIdFetcher {
  /** An advertising id and whether its user limits ad tracking. */
  public static final class AdIdInfo {
    public final String id;
    public final boolean limited;

    AdIdInfo(String id, boolean limited) {
      this.id = id;
      this.limited = limited;
    }

    @Override
    public String toString() {
      return id + (limited ? " (limited)" : "");
    }
  }

  private static AdIdFetcher instance;
  private final Context context;

  private AdIdFetcher(Context context) {
    this.context = context.getApplicationContext();
  }

  public static synchronized AdIdFetcher getInstance(Context context) {
    if (instance == null) {
      instance = new AdIdFetcher(context);
    }
    return instance;
  }

  /** The id, or null when the device has none. Reading the settings takes no wait. */
  public AdIdInfo fetch(long timeout, TimeUnit unit) {
    ContentResolver resolver = context.getContentResolver();
    String id = Settings.Secure.getString(resolver, "advertising_id");
    if (id == null || id.length() == 0) {
      return null;
    }
    return new AdIdInfo(id, Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0);
  }
}
