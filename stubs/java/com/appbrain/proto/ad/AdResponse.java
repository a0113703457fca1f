// Stand-in for AppBrain's AdResponse message: the ad server's answer, offers for a banner or an
// HTML ad.
package com.appbrain.proto.ad;

import com.appbrain.encoding.MessageBase;

import java.util.ArrayList;
import java.util.List;

public final class AdResponse extends MessageBase {
  /** One offered app. */
  public static final class Offer extends MessageBase {
    public String title;
    public String description;
    public String iconUrl;
    public String imageUrl;
    public String clickUrl;
    public String packageName;
    public String destination;
    public String trackingToken;
    public boolean trackClick;
    public int clickOptions;
  }

  public final List<Offer> offers = new ArrayList<Offer>();
  /** The HTML ad, or null. */
  public String html;
  public String url;

  public int getOfferCount() {
    return offers.size();
  }

  public boolean hasHtml() {
    return html != null;
  }
}
