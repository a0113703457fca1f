// Stand-in for AppBrain's RequestInfo message: what an ad request tells about the device, the app
// and its user. Fields left unset are null, 0 or false.
package com.appbrain.proto.requests;

import com.appbrain.encoding.MessageBase;
import com.appbrain.protobuf.AdOptionProto;

import java.util.ArrayList;
import java.util.List;

public final class RequestInfo extends MessageBase {
  /** Builds a RequestInfo. */
  public static final class Builder extends MessageBase.Builder {
    Builder(RequestInfo instance) {
      super(instance, false);
    }

    public Builder setNetworkType(int networkType) {
      copyOnWrite();
      ((RequestInfo) instance).networkType = networkType;
      return this;
    }

    public Builder setLatitude(float latitude) {
      copyOnWrite();
      ((RequestInfo) instance).latitude = latitude;
      return this;
    }

    public Builder setLongitude(float longitude) {
      copyOnWrite();
      ((RequestInfo) instance).longitude = longitude;
      return this;
    }
  }
  public long startTime;
  public long currentTime;
  public String adId;
  public boolean limitAdTracking;
  public String versionName;
  public String country;
  public String locale;
  public String version;
  public String versionCode;
  public String androidId;
  public String androidVersion;
  public int requestType;
  public int appOrientation;
  public String device;
  public String fingerprint;
  public String buildDevice;
  public String product;
  public String bundleId;
  public String model;
  public int sdkVersion;
  public int timezoneOffset;
  public boolean preferencesRead;
  public String dynamicId;
  public int pingCount;
  public int initCalled;
  public long firstInstallTime;
  public int screenWidth;
  public int screenHeight;
  public int screenDpi;
  public int openWallImpressions;
  public int openWallClicks;
  public int openWallInstalls;
  public String cc;
  public int dpi;
  public String referrerData;
  public AdOptionProto adOption;
  public long sysClockTime;
  public boolean optionEnabled;
  public String deviceId;
  public boolean debug;
  public long date;
  public Boolean ageRestricted;
  public int networkType;
  public Float latitude;
  public Float longitude;
  public final List<String> keywords = new ArrayList<String>();

  public static Builder newBuilder() {
    return new Builder(new RequestInfo());
  }

  public boolean hasLatitude() {
    return latitude != null;
  }

  public static void addKeyword(RequestInfo message, String keyword) {
    message.keywords.add(keyword);
  }

  public static void setStartTime(RequestInfo message, long startTime) {
    message.startTime = startTime;
  }

  public static void setCurrentTime(RequestInfo message, long currentTime) {
    message.currentTime = currentTime;
  }

  public static void setAdId(RequestInfo message, String adId) {
    message.adId = adId;
  }

  public static void setLimitAdTracking(RequestInfo message) {
    message.limitAdTracking = true;
  }

  public static void setVersionName(RequestInfo message, String versionName) {
    message.versionName = versionName;
  }

  public static void setCountry(RequestInfo message, String country) {
    message.country = country;
  }

  public static void setLocale(RequestInfo message, String locale) {
    message.locale = locale;
  }

  public static void setVersion(RequestInfo message, String version) {
    message.version = version;
  }

  public static void setVersionCode(RequestInfo message, String versionCode) {
    message.versionCode = versionCode;
  }

  public static void setAndroidId(RequestInfo message, String androidId) {
    message.androidId = androidId;
  }

  public static void setAndroidVersion(RequestInfo message, String androidVersion) {
    message.androidVersion = androidVersion;
  }

  public static void setRequestType(RequestInfo message, int requestType) {
    message.requestType = requestType;
  }

  public static void setAppOrientation(RequestInfo message, int appOrientation) {
    message.appOrientation = appOrientation;
  }

  public static void setDevice(RequestInfo message, String device) {
    message.device = device;
  }

  public static void setFingerprint(RequestInfo message, String fingerprint) {
    message.fingerprint = fingerprint;
  }

  public static void setBuildDevice(RequestInfo message, String buildDevice) {
    message.buildDevice = buildDevice;
  }

  public static void setProduct(RequestInfo message, String product) {
    message.product = product;
  }

  public static void setBundleId(RequestInfo message, String bundleId) {
    message.bundleId = bundleId;
  }

  public static void setModel(RequestInfo message, String model) {
    message.model = model;
  }

  public static void setSdkVersion(RequestInfo message, int sdkVersion) {
    message.sdkVersion = sdkVersion;
  }

  public static void setTimezoneOffset(RequestInfo message, int timezoneOffset) {
    message.timezoneOffset = timezoneOffset;
  }

  public static void setPreferencesRead(RequestInfo message) {
    message.preferencesRead = true;
  }

  public static void setDynamicId(RequestInfo message, String dynamicId) {
    message.dynamicId = dynamicId;
  }

  public static void setPingCount(RequestInfo message, int pingCount) {
    message.pingCount = pingCount;
  }

  public static void setInitCalled(RequestInfo message, int initCalled) {
    message.initCalled = initCalled;
  }

  public static void setFirstInstallTime(RequestInfo message, long firstInstallTime) {
    message.firstInstallTime = firstInstallTime;
  }

  public static void setScreenWidth(RequestInfo message, int screenWidth) {
    message.screenWidth = screenWidth;
  }

  public static void setScreenHeight(RequestInfo message, int screenHeight) {
    message.screenHeight = screenHeight;
  }

  public static void setScreenDpi(RequestInfo message, int screenDpi) {
    message.screenDpi = screenDpi;
  }

  public static void setOpenWallImpressions(RequestInfo message, int openWallImpressions) {
    message.openWallImpressions = openWallImpressions;
  }

  public static void setOpenWallClicks(RequestInfo message, int openWallClicks) {
    message.openWallClicks = openWallClicks;
  }

  public static void setOpenWallInstalls(RequestInfo message, int openWallInstalls) {
    message.openWallInstalls = openWallInstalls;
  }

  public static void setCc(RequestInfo message, String cc) {
    message.cc = cc;
  }

  public static void setDpi(RequestInfo message, int dpi) {
    message.dpi = dpi;
  }

  public static void setReferrerData(RequestInfo message, String referrerData) {
    message.referrerData = referrerData;
  }

  public static void setAdOption(RequestInfo message, AdOptionProto adOption) {
    message.adOption = adOption;
  }

  public static void setSysClockTime(RequestInfo message, long sysClockTime) {
    message.sysClockTime = sysClockTime;
  }

  public static void setOptionEnabled(RequestInfo message) {
    message.optionEnabled = true;
  }

  public static void setDeviceId(RequestInfo message, String deviceId) {
    message.deviceId = deviceId;
  }

  public static void setDebug(RequestInfo message) {
    message.debug = true;
  }

  public static void setDate(RequestInfo message, long date) {
    message.date = date;
  }

  public static void setAgeRestricted(RequestInfo message, boolean ageRestricted) {
    message.ageRestricted = ageRestricted;
  }
}
