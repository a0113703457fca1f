// Stand-in for AppBrain's DeviceInfo: facts of the device and the app that requests report, read
// by init(Context) (AdSettings2.initialize calls it); before that its fields are empty.
package com.appbrain.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

public final class DeviceInfo {
  /** The SDK version that requests report: this stand-in's. */
  static final String SDK_VERSION = "stand-in";

  /** The default locale. */
  public static final class LocaleInfo {
    public final String country;
    public final String locale;

    LocaleInfo(Locale locale) {
      this.country = locale.getCountry();
      this.locale = locale.toString();
    }
  }

  /** The device's build and network country. */
  public static final class BuildInfo {
    public final String device;
    public final String fingerprint;
    public final String cc;

    BuildInfo(String cc) {
      this.device = Build.MANUFACTURER;
      this.fingerprint = Build.FINGERPRINT;
      this.cc = cc;
    }
  }

  /** The screen's density: its bucket and its measured dots per inch. */
  public static final class DisplayInfo {
    public final int screenDpi;
    public final int dpi;

    DisplayInfo(DisplayMetrics metrics) {
      this.screenDpi = metrics.densityDpi;
      this.dpi = Math.round(metrics.xdpi);
    }
  }

  private static volatile DeviceInfo instance = new DeviceInfo();

  public String version;
  /** The app's version name and code. */
  public String versionName;
  public int versionCode;
  public String androidId;
  /** 0: a plain ad request. */
  public int requestType;
  public String bundleId;
  public int screenWidth;
  public int screenHeight;
  /** A random id of this install, kept in SharedPreferences. */
  public String deviceId;
  public LocaleInfo localeInfo = new LocaleInfo(Locale.getDefault());
  public BuildInfo buildInfo = new BuildInfo("");
  public DisplayInfo displayInfo = new DisplayInfo(new DisplayMetrics());

  public static DeviceInfo getInstance() {
    return instance;
  }

  public static void init(Context context) {
    Context app = context.getApplicationContext();
    DeviceInfo info = new DeviceInfo();
    info.version = SDK_VERSION;
    info.bundleId = app.getPackageName();
    try {
      PackageInfo pi = app.getPackageManager().getPackageInfo(info.bundleId, 0);
      info.versionName = pi.versionName;
      info.versionCode = pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // Left empty
    }
    info.androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    DisplayMetrics metrics = app.getResources().getDisplayMetrics();
    info.screenWidth = metrics.widthPixels;
    info.screenHeight = metrics.heightPixels;
    info.displayInfo = new DisplayInfo(metrics);
    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    info.buildInfo = new BuildInfo(tm == null ? "" : tm.getNetworkCountryIso());
    SharedPreferences prefs = app.getSharedPreferences("appbrain_device", Context.MODE_PRIVATE);
    info.deviceId = prefs.getString("id", null);
    if (info.deviceId == null) {
      info.deviceId = UUID.randomUUID().toString();
      prefs.edit().putString("id", info.deviceId).apply();
    }
    instance = info;
  }
}
