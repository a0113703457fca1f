/*
 * Turns a mediation AdOption into an adapter holder for a banner or interstitial ad, and picks
 * which ad id that adapter should request. Third-party adapters are loaded by class name through
 * reflection, so a provider whose class cannot be loaded yields null instead of an error. The
 * AppBrain adapters are built directly. The holders wrap each call into adapter code in a catch of
 * Throwable, which logs the failure and turns it into null or false so the controllers can move on
 * in their waterfall. toProto separately builds an AdIdProto for an AdId that enables the given ad
 * type.
 */
package com.appbrain.ads2;

import android.content.Context;
import android.util.Log;

import com.appbrain.AdId;
import com.appbrain.mediation.AppBrainAppBrainBannerAdapter;
import com.appbrain.mediation.AppBrainAppBrainInterstitialAdapter;
import com.appbrain.mediation.AppBrainBannerAdapter;
import com.appbrain.mediation.AppBrainInterstitialAdapter;
import com.appbrain.model.proto.AdIdProto;
import com.appbrain.protocol.mediation.AdOption;
import com.appbrain.protocol.mediation.AdProvider;

/**
 * Creates ad mediation adapters.
 */
public final class AdapterFactory {
  private static final String TAG = AdapterFactory.class.getSimpleName();

  private AdapterFactory() {
  }

  /**
   * With retryOnFailure true the primary adId is used. With it false, the fallbackAdId is used if
   * the option has one, and adId otherwise. Example: after a NO_FILL the controllers pass false,
   * so an option with id A and fallback F requests F.
   */
  static String pickAdId(AdOption option, boolean retryOnFailure) {
    // When not retrying and a fallback exists, use the fallback id.
    return (!retryOnFailure && option.hasFallbackAdId()) ? option.fallbackAdId : option.adId;
  }

  /**
   * Returns null when the option is invalid, when its provider has no banner case here (such as
   * CHARTBOOST, which only has an interstitial case), or when reflection fails. loadNext records
   * ADAPTER_NOT_FOUND for a null result and tries the next option.
   */
  static BannerAdapterHolder createBannerAdapter(AdOption option) {
    BannerAdapterHolder ret = null;
    if (option.isValid()) {
      AdProvider type = option.getProvider();
      AppBrainBannerAdapter adapter = null;
      switch (type) {
        case FACEBOOK:
          adapter = (AppBrainBannerAdapter) instantiateAdapter(
              "com.appbrain.facebook.FacebookAppBrainBannerAdapter");
          break;
        case INMOBI:
          adapter = (AppBrainBannerAdapter) instantiateAdapter(
              "com.appbrain.inmobi.InMobiAppBrainBannerAdapter");
          break;
        case MOPUB:
          adapter = (AppBrainBannerAdapter) instantiateAdapter(
              "com.appbrain.mopub.MoPubAppBrainBannerAdapter");
          break;
        case ADMOB:
          adapter = (AppBrainBannerAdapter) instantiateAdapter(
              "com.appbrain.mediation.AdMobAppBrainBannerAdapter");
          break;
        case APPBRAIN:
          // The AppBrain adapter is constructed directly, so it does not depend on a class lookup.
          adapter = new AppBrainAppBrainBannerAdapter();
          break;
        default:
          break;
      }
      if (adapter != null) {
        ret = new BannerAdapterHolder(adapter, type);
      }
    }
    return ret;
  }

  /**
   * Follows the same rules as createBannerAdapter; here CHARTBOOST has an adapter as well.
   */
  static InterstitialAdapterHolder createInterstitialAdapter(AdOption option) {
    InterstitialAdapterHolder ret = null;
    if (option.isValid()) {
      AdProvider type = option.getProvider();
      AppBrainInterstitialAdapter adapter = null;
      switch (type) {
        case FACEBOOK:
          adapter = (AppBrainInterstitialAdapter) instantiateAdapter(
              "com.appbrain.facebook.FacebookAppBrainInterstitialAdapter");
          break;
        case CHARTBOOST:
          adapter = (AppBrainInterstitialAdapter) instantiateAdapter(
              "com.appbrain.chartboost.ChartboostAppBrainInterstitialAdapter");
          break;
        case INMOBI:
          adapter = (AppBrainInterstitialAdapter) instantiateAdapter(
              "com.appbrain.inmobi.InMobiAppBrainInterstitialAdapter");
          break;
        case MOPUB:
          adapter = (AppBrainInterstitialAdapter) instantiateAdapter(
            "com.appbrain.mopub.MoPubAppBrainInterstitialAdapter");
          break;
        case ADMOB:
          adapter = (AppBrainInterstitialAdapter) instantiateAdapter(
              "com.appbrain.mediation.AdMobAppBrainInterstitialAdapter");
          break;
        case APPBRAIN:
          adapter = new AppBrainAppBrainInterstitialAdapter();
          break;
        default:
          break;
      }
      if (adapter != null) {
        ret = new InterstitialAdapterHolder(adapter, type);
      }
    }
    return ret;
  }

  /**
   * Needs an accessible no-argument constructor. Class.forName throws ClassNotFoundException when
   * the adapter class is not in the app. Catching Throwable also covers linkage errors and
   * exceptions from the constructor, and each of these becomes a logged null.
   */
  private static Object instantiateAdapter(String className) {
    Object ret = null;
    try {
      ret = Class.forName(className).newInstance();
    } catch (Throwable e) {
      Log.println(Log.INFO, "AppBrain", "Could not create " + className + ", " + e);
    }
    return ret;
  }

  /**
   * Returns null unless the AdId enables the requested type; a type other than BANNER or
   * INTERSTITIAL is treated as not convertible.
   */
  static AdIdProto toProto(AdId id, AdIdProto.AdType type) {
    boolean convertable;
    switch (type) {
      case BANNER:
        convertable = id.bannerEnabled;
        break;
      case INTERSTITIAL:
        convertable = id.interstitialEnabled;
        break;
      default:
        convertable = false;
        break;
    }
    if (convertable) {
      AdIdProto.Builder builder = AdIdProto.newBuilder();
      // copyOnWrite runs before each direct write to builder.instance, so the builder's message is
      // writable before the static setter changes it.
      builder.copyOnWrite();
      AdIdProto.setType((AdIdProto) builder.instance, type);
      int idValue = id.id;
      builder.copyOnWrite();
      AdIdProto.setId((AdIdProto) builder.instance, idValue);
      return (AdIdProto) builder.build();
    } else {
      new StringBuilder("AdId ").append(id).append(" can not be converted to a proto with type ")
          .append(type);
    }
    return null;
  }

  /**
   * Container for providers of banner adapters.
   */
  static final class BannerAdapterHolder {
    private final AppBrainBannerAdapter adapter;
    private final AdProvider type;

    BannerAdapterHolder(AppBrainBannerAdapter adapter, AdProvider type) {
      this.adapter = adapter;
      this.type = type;
    }

    /**
     * Any Throwable from the adapter becomes null, which loadNext records as ERROR before it moves
     * to the next option.
     */
    final AppBrainBannerAdapter.Banner createBanner(Context context, String adId,
        AppBrainBannerAdapter.Listener listener) {
      AppBrainBannerAdapter.Banner ret = null;
      try {
        ret = adapter.createBanner(context, adId, listener);
      } catch (Throwable e) {
        Log.println(Log.INFO, "AppBrain", "Error creating banner: " + type + ", " + e);
      }
      return ret;
    }
  }

  /**
   * Container for providers of interstitial adapters.
   */
  public static final class InterstitialAdapterHolder {
    final AppBrainInterstitialAdapter adapter;
    final AdProvider type;

    InterstitialAdapterHolder(AppBrainInterstitialAdapter adapter, AdProvider type) {
      this.adapter = adapter;
      this.type = type;
    }

    /**
     * Returns the adapter's own answer, or false if showInterstitial throws.
     */
    public final boolean show() {
      boolean ret = false;
      try {
        ret = adapter.showInterstitial();
      } catch (Throwable e) {
        Log.println(Log.INFO, "AppBrain", "Error showing interstitial: " + type + ", " + e);
      }
      return ret;
    }

    /**
     * Returns false only when requestInterstitialAd throws; the outcome of the request itself
     * arrives later through the listener. loadNext turns false into an immediate ERROR failure.
     */
    final boolean requestAd(Context context, String adId,
        AppBrainInterstitialAdapter.Listener listener) {
      boolean ok = true;
      try {
        adapter.requestInterstitialAd(context, adId, listener);
      } catch (Throwable e) {
        Log.println(Log.INFO, "AppBrain", "Error requesting interstitial: " + type + ", " + e);
        ok = false;
      }
      return ok;
    }
  }
}
