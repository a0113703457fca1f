/*
 * Builds a RequestInfo from preferences, secure settings, connectivity and last known locations,
 * and checks each field. The first test has an ad id, a mobile network and two location fixes of
 * different ages. The second has no active network and only a stale fix, and checks the fallbacks.
 * Preferences are written before Preferences.init so that init sees them.
 */
package com.appbrain.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.appbrain.common.DeviceInfo;
import com.appbrain.proto.requests.RequestInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestInfoBuilderTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // These keys must be committed before Preferences.init below. The request's dynamic id,
    // referrer data and the five counters come from them.
    app.getSharedPreferences("appbrain_settings", Context.MODE_PRIVATE).edit()
        .putString("dynid", "dyn").putInt("pingcount", 4).putInt("init_called2", 2)
        .putInt("ow_imp", 5).putInt("ow_click", 6).putInt("ow_inst", 7)
        .putString("extra", "utm_source=x").commit();
    Preferences.init(app);
    // Granted so the last known locations set by lastFix can be read.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** Builds the request as a background caller does. */
  private static RequestInfo build(final RequestInfoBuilder builder) throws Exception {
    FutureTask<RequestInfo> task = new FutureTask<>(new Callable<RequestInfo>() {
      @Override public RequestInfo call() {
        return builder.buildRequest(false);
      }
    });
    new Thread(task).start();
    return task.get(10, TimeUnit.SECONDS);
  }

  /**
   * Puts a fix for the provider into the shadow LocationManager, stamped ageMs before now, so each
   * test controls how stale each fix is.
   */
  private void lastFix(String provider, double latitude, long ageMs) {
    Location fix = new Location(provider);
    fix.setLatitude(latitude);
    fix.setTime(System.currentTimeMillis() - ageMs);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(provider, fix);
  }

  @Test
  public void fillsTheRequestOffTheMainThread() throws Exception {
    Settings.Secure.putString(app.getContentResolver(), "advertising_id", "ad-1");
    Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
    // The GPS fix is 20 minutes old and the network fix 10 minutes old, so the expected latitude
    // of 2 shows that the fresher fix is taken.
    lastFix(LocationManager.GPS_PROVIDER, 1, 20 * 60000);
    lastFix(LocationManager.NETWORK_PROVIDER, 2, 10 * 60000);
    RequestInfoBuilder builder = RequestInfoBuilder.create(app);
    // On the test thread the call with true throws, so the request is built through build()
    // instead.
    assertThrows(IllegalStateException.class, () -> builder.buildRequest(true));
    RequestInfo r = build(builder);
    assertEquals("ad-1", r.adId);
    assertTrue(r.limitAdTracking);
    // With an ad id, version name, country and locale are sent too.
    assertEquals("4.39", r.versionName);
    assertEquals(DeviceInfo.getInstance().localeInfo.country, r.country);
    assertEquals(DeviceInfo.getInstance().localeInfo.locale, r.locale);
    assertEquals(DeviceInfo.getInstance().deviceId, r.deviceId);
    assertEquals(app.getPackageName(), r.bundleId);
    // A connected mobile network with subtype 13 is reported as 1013.
    assertEquals(1013, r.networkType);
    assertEquals("dyn", r.dynamicId);
    assertEquals("utm_source=x", r.referrerData);
    assertEquals("4 2 5 6 7", r.pingCount + " " + r.initCalled + " " + r.openWallImpressions
        + " " + r.openWallClicks + " " + r.openWallInstalls);
    assertEquals(2f, r.latitude, 0);
  }

  @Test
  public void withoutAdIdSendsLocaleAndNoStaleLocation() throws Exception {
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    // A single fix 61 minutes old is dropped and latitude stays null, whereas a 20-minute-old fix
    // was used in the other test.
    lastFix(LocationManager.GPS_PROVIDER, 1, 61 * 60000);
    RequestInfo r = build(RequestInfoBuilder.create(app));
    assertNull(r.adId);
    assertEquals(DeviceInfo.getInstance().localeInfo.locale, r.locale);
    // With no active network the type is 1.
    assertEquals(1, r.networkType);
    assertNull(r.latitude);
  }
}
