/*
 * Feeds server answers to BannerAd through its ResponseCallback and checks the views that
 * createView builds. It checks the click URL with its appended query, the image URL taken from the
 * promo host list in preferences, a single click callback for repeated taps, and the intent a tap
 * starts. Preferences must be initialised before the callback runs, and a later write to the
 * "adserver" key is picked up by the next createView.
 */
package com.appbrain.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.appbrain.AdId;
import com.appbrain.AdLoadResult;
import com.appbrain.proto.ad.AdResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private int clicks;
  private BannerAd ad;

  /**
   * The first child's content description holds the image URL, so the test reads the URL from
   * there.
   */
  private static String image(AdViewProvider.Result result) {
    return ((ViewGroup) result.view).getChildAt(0).getContentDescription().toString();
  }

  @Test
  public void relativeImagesComeFromTheFirstPromoHost() {
    Preferences.init(app);
    AdResponse response = new AdResponse();
    // An empty offer list produces no ad, so the callback leaves ad null.
    new BannerAd.ResponseCallback(r -> ad = (BannerAd) r, app, new AdRequestParams(), null).onResult(response);
    assertNull(ad);
    AdResponse.Offer offer = new AdResponse.Offer();
    offer.title = "Game";
    offer.imageUrl = "/img/a.png";
    offer.clickUrl = "https://click.example/c?o=1";
    offer.destination = "market://details?id=com.example.game";
    offer.packageName = "com.example.game";
    offer.trackClick = true;
    response.offers.add(offer);
    AdRequestParams params = new AdRequestParams();
    params.styleIndex = 2;
    params.settings = new AdId(12, true, false);
    // The returned id is what links the banner's click events to this listener.
    params.listenerId = ListenerRegistry.register(new AdLoadResult() {
      @Override public void onPresented() { }
      @Override public void onAdClicked() { clicks++; }
      @Override public void onDismissed() { }
    });
    new BannerAd.ResponseCallback(r -> ad = (BannerAd) r, app, params, "unit 1").onResult(response);

    // createView returns both the view and the click URL. The URL gets bt, id and tag appended,
    // and the tag is form-encoded, so the space in "unit 1" becomes a plus.
    AdViewProvider.Result result = ad.createView(320, 50);
    // Design 3 (image) in style 2: banner type 4096 + 2 + 3 * 1000.
    assertEquals("https://click.example/c?o=1&bt=7098&id=12&tag=unit+1", result.url);
    assertEquals("https://promo-a.secondary.example/img/a.png?h=50", image(result));
    // Two taps made before the looper is idled still give a single onAdClicked.
    result.view.performClick();
    result.view.performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals(1, clicks);
    // The tap also starts an activity whose data is the offer's destination, not the click URL.
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(offer.destination, view.getDataString());

    // A 100x30 slot gets a different bt, so the slot size feeds into the banner type.
    assertEquals("https://click.example/c?o=1&bt=11098&id=12&tag=unit+1",
        ad.createView(100, 30).url);
    // A zero width gives no view at all.
    assertNull(ad.createView(0, 50));
    // Writing the adserver list after init still changes the image host on the next view, and the
    // first entry of the list is used.
    app.getSharedPreferences("appbrain_settings", Context.MODE_PRIVATE).edit()
        .putString("adserver", "https://own.example,https://own2.example").commit();
    assertEquals("https://own.example/img/a.png?h=50", image(ad.createView(320, 50)));
  }
}
