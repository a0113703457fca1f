/*
 * Builds one RequestInfo proto per buildRequest call from device and build data, the advertising
 * id, stored preferences, the active network, user data set on the class and, as a fallback, the
 * last known location. Instances come from create(), which also turns location lookup on.
 * buildRequest must run off the main thread because the ad id fetch can wait up to five seconds.
 * The debug flag, user data and first install time are static and shared by every builder, while
 * the ad id timing flag belongs to each builder.
 */
package com.appbrain.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.appbrain.UserData;
import com.appbrain.common.DeviceInfo;
import com.appbrain.common.MainThread;
import com.appbrain.proto.requests.RequestInfo;
import com.appbrain.protobuf.AdOptionProto;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Class that can create a request info proto from the context. */
public class RequestInfoBuilder {
  private static final String TAG = RequestInfoBuilder.class.getSimpleName();
  /**
   * Together with the config flag this enables debug mode, which sets the debug field and stops
   * any location from being sent.
   */
  private static volatile boolean debugMode;
  /**
   * buildRequest copies this into a local first, so every check and read in one request sees the
   * same object even if it is replaced meanwhile.
   */
  private static volatile UserData userData;
  /**
   * Cached across all builders: null means not yet looked up, and 0 means the lookup failed, so a
   * failure is not retried.
   */
  private static Long firstInstallTime;
  private final Context appContext;
  private final boolean fetchAdId;
  /**
   * Stays false with the private constructor alone; create() sets it to true, which allows the
   * location fallback at the end of buildRequest.
   */
  private boolean locationEnabled;
  /** Whether the duration of the first ad id fetch still has to be reported. */
  private boolean adIdTimingPending = true;

  private RequestInfoBuilder(Context context) {
    appContext = context.getApplicationContext();
    fetchAdId = true;
    // Initialize the settings if that has not happened yet.
    if (!AdSettings2.getInstance().isInitialized()) {
      // Settings are initialized here if nothing has done it yet, because buildRequest later reads
      // the option flag from them.
      AdSettings2.getInstance().initialize(context, false, false);
    }
  }

  /**
   * Creates a new request info builder.
   *
   * @param context the context from which to pull the package info
   * @return a new request info builder
   */
  public static RequestInfoBuilder create(Context context) {
    RequestInfoBuilder r = new RequestInfoBuilder(context);
    r.locationEnabled = true;
    return r;
  }

  private static boolean isDebugging() {
    return Config.getInstance().debugEnabled || debugMode;
  }

  /**
   * Returns the time when the app was first installed.
   *
   * @return the time in milliseconds when the app was first installed or 0 if
   *     it could not be determined.
   */
  private static long getFirstInstallTime(Context context) {
    if (firstInstallTime == null) {
      try {
        PackageInfo pi =
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // A null PackageInfo and any thrown error both cache 0, which buildRequest then sends as
        // install time 0.
        firstInstallTime = pi == null ? 0L : pi.firstInstallTime;
      } catch (Throwable e) {
        e.printStackTrace();
        firstInstallTime = 0L;
      }
    }
    return firstInstallTime;
  }

  /**
   * Builds and returns a request info proto.
   *
   * @param quickTimeout when set to true, a short timeout is used for fetching
   *     the ad id
   */
  final RequestInfo buildRequest(boolean quickTimeout) {
    // The ad id fetch below blocks for up to its timeout, so calling this on the main thread is
    // rejected.
    MainThread.checkNotMainThread();
    DeviceInfo deviceInfo = DeviceInfo.getInstance();
    RequestInfo.Builder b = RequestInfo.newBuilder();

    // Start time uses the monotonic clock since boot, while current time uses the wall clock.
    long startTime = SystemClock.elapsedRealtime();
    // Every direct write to b.instance is preceded by copyOnWrite, in the same way as the
    // generated builder setters; keep this pairing when adding fields.
    b.copyOnWrite();
    RequestInfo.setStartTime((RequestInfo) b.instance, startTime);
    long currentTime = System.currentTimeMillis();
    b.copyOnWrite();
    RequestInfo.setCurrentTime((RequestInfo) b.instance, currentTime);

    AdIdFetcher.AdIdInfo adIdInfo = null;
    if (fetchAdId) {
      long start = SystemClock.elapsedRealtime();
      // The quick path waits 500 ms and the normal path waits 5 s; a fetch that yields null leaves
      // the ad id and the limit flag unset.
      if (quickTimeout) {
        adIdInfo = AdIdFetcher.getInstance(appContext).fetch(500, TimeUnit.MILLISECONDS);
      } else {
        adIdInfo = AdIdFetcher.getInstance(appContext).fetch(5, TimeUnit.SECONDS);
      }
      // Only the first fetch made by this builder is timed; later requests skip it.
      if (adIdTimingPending) {
        adIdTimingPending = false;
        new StringBuilder("Fetching ad id took ")
            .append(SystemClock.elapsedRealtime() - start)
            .append(", result: ")
            .append(adIdInfo);
      }
    }
    // Send ad id if possible.
    if (adIdInfo != null) {
      String id = adIdInfo.id;
      b.copyOnWrite();
      RequestInfo.setAdId((RequestInfo) b.instance, id);
      if (adIdInfo.limited) {
        // Ad tracking disabled
        b.copyOnWrite();
        // The ad id is still sent when tracking is limited; the separate flag carries the user's
        // choice.
        RequestInfo.setLimitAdTracking((RequestInfo) b.instance);
      }
    }
    String versionName = deviceInfo.versionName;
    b.copyOnWrite();
    RequestInfo.setVersionName((RequestInfo) b.instance, versionName);

    String country = deviceInfo.localeInfo.country;
    b.copyOnWrite();
    RequestInfo.setCountry((RequestInfo) b.instance, country);

    String locale = deviceInfo.localeInfo.locale;
    b.copyOnWrite();
    RequestInfo.setLocale((RequestInfo) b.instance, locale);
    String version = deviceInfo.version;
    b.copyOnWrite();
    RequestInfo.setVersion((RequestInfo) b.instance, version);

    String versionCode = String.valueOf(deviceInfo.versionCode);
    b.copyOnWrite();
    RequestInfo.setVersionCode((RequestInfo) b.instance, versionCode);

    String androidId = deviceInfo.androidId;
    b.copyOnWrite();
    RequestInfo.setAndroidId((RequestInfo) b.instance, androidId);

    String androidVersion = android.os.Build.VERSION.RELEASE;
    b.copyOnWrite();
    RequestInfo.setAndroidVersion((RequestInfo) b.instance, androidVersion);

    int requestType = deviceInfo.requestType;
    b.copyOnWrite();
    RequestInfo.setRequestType((RequestInfo) b.instance, requestType);

    int appOrientation = SystemInfo.getAppOrientation();
    b.copyOnWrite();
    RequestInfo.setAppOrientation((RequestInfo) b.instance, appOrientation);

    String device = deviceInfo.buildInfo.device;
    b.copyOnWrite();
    RequestInfo.setDevice((RequestInfo) b.instance, device);

    String fingerprint = deviceInfo.buildInfo.fingerprint;
    b.copyOnWrite();
    RequestInfo.setFingerprint((RequestInfo) b.instance, fingerprint);

    String buildDevice = android.os.Build.DEVICE;
    b.copyOnWrite();
    RequestInfo.setBuildDevice((RequestInfo) b.instance, buildDevice);

    String product = android.os.Build.PRODUCT;
    b.copyOnWrite();
    RequestInfo.setProduct((RequestInfo) b.instance, product);

    String bundleId = deviceInfo.bundleId;
    b.copyOnWrite();
    RequestInfo.setBundleId((RequestInfo) b.instance, bundleId);

    String model = android.os.Build.MODEL;
    b.copyOnWrite();
    RequestInfo.setModel((RequestInfo) b.instance, model);

    int sdkVersion = android.os.Build.VERSION.SDK_INT;
    b.copyOnWrite();
    RequestInfo.setSdkVersion((RequestInfo) b.instance, sdkVersion);

    // The offset in milliseconds is taken for the current instant, so daylight saving time is
    // included.
    int tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
    b.copyOnWrite();
    RequestInfo.setTimezoneOffset((RequestInfo) b.instance, tzOffset);

    Preferences prefs = Preferences.getInstance();
    b.copyOnWrite();
    RequestInfo.setPreferencesRead((RequestInfo) b.instance);
    String dynamicId = prefs.getDynamicId();
    if (dynamicId != null) {
      b.copyOnWrite();
      RequestInfo.setDynamicId((RequestInfo) b.instance, dynamicId);
    }
    int pingCount = prefs.sharedPreferences.getInt("pingcount", 0);
    b.copyOnWrite();
    RequestInfo.setPingCount((RequestInfo) b.instance, pingCount);

    int initCalled = prefs.sharedPreferences.getInt("init_called2", 0);
    b.copyOnWrite();
    RequestInfo.setInitCalled((RequestInfo) b.instance, initCalled);

    long firstInstall = getFirstInstallTime(appContext);
    b.copyOnWrite();
    // Converted from milliseconds to seconds; an unknown install time is sent as 0.
    RequestInfo.setFirstInstallTime((RequestInfo) b.instance, firstInstall / 1000);

    int screenWidth = deviceInfo.screenWidth;
    b.copyOnWrite();
    RequestInfo.setScreenWidth((RequestInfo) b.instance, screenWidth);

    int screenHeight = deviceInfo.screenHeight;
    b.copyOnWrite();
    RequestInfo.setScreenHeight((RequestInfo) b.instance, screenHeight);

    int screenDpi = deviceInfo.displayInfo.screenDpi;
    b.copyOnWrite();
    RequestInfo.setScreenDpi((RequestInfo) b.instance, screenDpi);

    try {
      NetworkInfo activeNetworkInfo = ((ConnectivityManager)
          appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      if (activeNetworkInfo == null) {
        // Codes are 0 when the lookup throws, 1 when there is no active network, and otherwise
        // (type + 1) * 1000 + subtype. For example, type 0 with subtype 13 gives 1013, and type 1
        // with subtype 0 gives 2000.
        b.setNetworkType(1);
      } else {
        // Type starts with 0 (mobile), so we need to add one to the type
        // for the multiplication to work.
        int typeBase = (activeNetworkInfo.getType() + 1) * 1000;
        b.setNetworkType(activeNetworkInfo.getSubtype() + typeBase);
      }
    } catch (Exception e) {
      // Any exception here gives code 0, including the one thrown when the connectivity service is
      // null.
      b.setNetworkType(0);
    }

    int openWallImpressions = prefs.sharedPreferences.getInt("ow_imp", 0);
    b.copyOnWrite();
    RequestInfo.setOpenWallImpressions((RequestInfo) b.instance, openWallImpressions);

    int openWallClicks = prefs.sharedPreferences.getInt("ow_click", 0);
    b.copyOnWrite();
    RequestInfo.setOpenWallClicks((RequestInfo) b.instance, openWallClicks);

    int openWallInstalls = prefs.sharedPreferences.getInt("ow_inst", 0);
    b.copyOnWrite();
    RequestInfo.setOpenWallInstalls((RequestInfo) b.instance, openWallInstalls);

    String cc = deviceInfo.buildInfo.cc;
    b.copyOnWrite();
    RequestInfo.setCc((RequestInfo) b.instance, cc);

    int dpi = deviceInfo.displayInfo.dpi;
    b.copyOnWrite();
    RequestInfo.setDpi((RequestInfo) b.instance, dpi);

    String referrerData = prefs.getString("extra", null);
    if (referrerData != null) {
      b.copyOnWrite();
      RequestInfo.setReferrerData((RequestInfo) b.instance, referrerData);
    }
    byte[] adOption = SystemInfo.getAdOption();
    if (adOption != null) {
      // The option is parsed and set only when stored bytes exist.
      AdOptionProto adOptionProto = AdOptionProto.fromBytes(adOption);
      b.copyOnWrite();
      RequestInfo.setAdOption((RequestInfo) b.instance, adOptionProto);
    }

    long sysClockTime = SystemInfo.getSysClockTime();
    b.copyOnWrite();
    // Divided by 1000, like the install time.
    RequestInfo.setSysClockTime((RequestInfo) b.instance, sysClockTime / 1000);

    if (AdSettings2.getInstance().isOptionEnabled()) {
      b.copyOnWrite();
      RequestInfo.setOptionEnabled((RequestInfo) b.instance);
    }

    String deviceId = deviceInfo.deviceId;
    b.copyOnWrite();
    RequestInfo.setDeviceId((RequestInfo) b.instance, deviceId);
    if (isDebugging()) {
      b.copyOnWrite();
      RequestInfo.setDebug((RequestInfo) b.instance);
    }

    // Send the stored user data
    UserData userData = RequestInfoBuilder.userData;
    if (userData != null) {
      if (userData.location != null) {
        // Only send location if it isn't running in debug mode.
        if (!isDebugging()) {
          // Coordinates are narrowed to float. Setting them here also makes hasLatitude true,
          // which skips the device location lookup below.
          b.setLatitude((float) userData.location.getLatitude());
          b.setLongitude((float) userData.location.getLongitude());
        }
      }
      if (userData.date != null) {
        b.copyOnWrite();
        // The date is sent in whole seconds.
        RequestInfo.setDate((RequestInfo) b.instance, userData.date.getTime() / 1000);
      }
      if (userData.ageRestriction != 0
          && userData.ageRestriction != UserData.AgeRestriction.UNSPECIFIED) {
        // Only RESTRICTED sends true; any other value besides 0 and UNSPECIFIED sends false, and
        // those two send nothing.
        boolean ageRestrict = userData.ageRestriction == UserData.AgeRestriction.RESTRICTED;
        b.copyOnWrite();
        RequestInfo.setAgeRestricted((RequestInfo) b.instance, ageRestrict);
      }
      if (userData.keywords != null && userData.keywords.size() > 0) {
        // Send at most 10 keywords of at most 15 characters each.
        int count = 10;
        for (String keyword : userData.keywords) {
          // The count is tested before each add, so at most 10 keywords are sent: after the tenth
          // add the count is 0, and the eleventh test breaks.
          if (count-- <= 0) {
            break;
          }
          if (keyword.length() > 15) {
            keyword = keyword.substring(0, 15);
          }
          b.copyOnWrite();
          RequestInfo.addKeyword((RequestInfo) b.instance, keyword);
        }
      }
    }

    // If we didn't find a location yet, check to see if we have access to
    // location info
    if (!((RequestInfo) b.instance).hasLatitude() && locationEnabled && !isDebugging()
        && Preferences.getInstance().getInt("useloc", 1) == 1) {
      Location l = null;
      try {
        LocationManager lm = (LocationManager)
            appContext.getSystemService(Context.LOCATION_SERVICE);
        try {
          l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
          // Ignore exception
        }
        try {
          Location gpsLocation = l;
          l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          // The GPS fix is kept unless the network fix is strictly newer; equal times keep GPS,
          // and if the GPS read failed the network fix is used alone.
          if (gpsLocation != null && (l == null || l.getTime() <= gpsLocation.getTime())) {
            l = gpsLocation;
          }
        } catch (Exception e) {
          // Ignore exception
        }
        if (l != null) {
          // Don't send too old locations
          if (l.getTime() < System.currentTimeMillis() - 60 * 60 * 1000) {
            l = null;
          }
        }
      } catch (Throwable e) {
        // Ignore, use what was found so far
      }
      if (l != null) {
        b.setLatitude((float) l.getLatitude());
        b.setLongitude((float) l.getLongitude());
      }
    }
    return (RequestInfo) b.build();
  }
}
