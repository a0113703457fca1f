// Stand-in for AppBrain's AdOffer: one offer of an ad response, as a banner shows it.
package com.appbrain.ads;

import com.appbrain.proto.ad.AdResponse;

public final class AdOffer {
  public final String title;
  public final String description;
  public final String iconUrl;
  public final String imageUrl;
  public final String clickUrl;
  public final String packageName;
  public final String destination;
  public final String trackingToken;
  public final boolean trackClick;
  public final int clickOptions;

  public AdOffer(AdResponse response, int index) {
    AdResponse.Offer offer = response.offers.get(index);
    title = offer.title;
    description = offer.description;
    iconUrl = offer.iconUrl;
    imageUrl = offer.imageUrl;
    clickUrl = offer.clickUrl;
    packageName = offer.packageName;
    destination = offer.destination;
    trackingToken = offer.trackingToken;
    trackClick = offer.trackClick;
    clickOptions = offer.clickOptions;
  }
}
