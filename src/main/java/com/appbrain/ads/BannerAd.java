/*
 * Turns one ad offer into a banner view with click tracking, and turns an ad server response into
 * such a banner. ResponseCallback picks an offer from the response and chooses a design and style
 * slot, then hands a BannerAd or null to the wrapped callback. On createView, the BannerAd picks a
 * display mode for the available size and builds a tracked click URL. It then resolves the image
 * URL and asks the chosen design to build the view.
 */
package com.appbrain.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.appbrain.proto.ad.AdResponse;
import com.appbrain.util.Callback;
import com.appbrain.util.ImageUrls;

import java.util.List;

public final class BannerAd extends AdViewProvider {
	private final int slot;
	final Context context;
	final AdOffer adData;
	final AdRequestParams params;

	private final String adUnit;
	private final BannerDesigns.Design adFormat;
	private final boolean forced;
	/**
	 * Design type code, used only to build the tracking banner type.
	 */
	private final int defaultType;

	BannerAd(Context context, int defaultType, int slot, BannerDesigns.Design adFormat, AdRequestParams params, AdOffer adData, boolean forced, String adUnit) {
		this.context = context;
		this.defaultType = defaultType;
		this.slot = slot;
		this.adFormat = adFormat;
		this.params = params;
		this.adData = adData;
		this.forced = forced;
		this.adUnit = adUnit;
	}

	@Override
	public AdViewProvider.Result createView(int availWidth, int availHeight) {
		// A forced design always renders in NORMAL mode, whatever the available size.
		int mode = forced ? AdViewProvider.Mode.NORMAL : getMode(availWidth, availHeight);
		int type = defaultType;
		BannerDesigns.Design display = adFormat;
		switch(mode) {
			// Fallback mode replaces the design and reports type 7 in tracking.
			case AdViewProvider.Mode.FALLBACK:
				type = 7;
				display = BannerDesigns.FALLBACK;
				break;

			case AdViewProvider.Mode.NONE:
				return null;
		}

		BannerDesigns.Style style = BannerDesigns.STYLES[slot];

		// Encodes slot and type in one number, e.g. slot 2 with type 3 gives 4096 + 2 + 3000 =
		// 7098; a forced design (type 10) with slot 0 gives 14096.
		int bannerType = 4096 + slot + type * 1000;
		Tracking.QueryBuilder query = new Tracking.QueryBuilder().withBannerType(bannerType);
		// The id and ad unit tag are added only when request settings exist.
		if (params.settings != null) {
			query.withId(params.settings.id);
			query.withTag(AdUnitTags.fromAdUnit(adUnit));
		}
		// The same tracked URL is used for the click and returned with the view.
		String url = adData.clickUrl + query.toString();
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ad is always opened; the click is reported separately only when the offer
				// asks for tracking, and the request params are notified last.
				AdClickHandler.open(context, adData.destination, new AdClickHandler.ClickInfo(adData.trackClick, adData.packageName, url, adData.trackingToken, adData.clickOptions));
				if (adData.trackClick) {
					AdClickHandler.registerClick(context, adData.packageName, url, adData.trackingToken);
				}
				params.notifyClicked();
			}
		};
		BannerDesigns.Content data = new BannerDesigns.Content(adData.title, adData.description, adData.iconUrl, clickListener, url);
		// The image is sized to the available height.
		String imgUrl = ImageUrls.resize(adData.imageUrl, availHeight, ImageUrls.Dimension.HEIGHT);
		// Relative image paths are served from the first ad server host
		if (imgUrl.startsWith("/")) {
			// Hosts come from the stored "adserver" preference, or the default promo hosts when it
			// is not set.
			List<String> hosts = ApiClient.parseHosts(Preferences.getInstance().getString("adserver", ServerUrls.promoHosts.toString()));
			imgUrl = hosts.get(0) + imgUrl;
		}
		BannerDesigns.Request request = new BannerDesigns.Request(data, imgUrl, style, availWidth, availHeight);
		View view = display.createView(context, request);
		return new AdViewProvider.Result(view, url);
	}

	static final class ResponseCallback implements Callback {

		final Callback callback;
		final Context context;
		final AdRequestParams params;
		final String adUnit;

		ResponseCallback(Callback callback, Context context, AdRequestParams params, String adUnit) {
			this.callback = callback;
			this.context = context;
			this.params = params;
			this.adUnit = adUnit;
		}

		@Override
		public final void onResult(Object result) {
			BannerAd newAd = null;
			AdResponse response = (AdResponse) result;
			// A null or empty response leaves newAd null, so the callback receives null.
			if (response != null && response.getOfferCount() != 0) {
				int index = AdRepository.getInstance().pickOfferIndex(context, response);
				// A negative index means no usable offer was picked.
				if (index >= 0) {
					AdOffer offer = new AdOffer(response, index);
					BannerDesigns.Design adFormat;
					int type;
					adFormat = params.forcedDesign;
					boolean forced = adFormat != null;
					if (!forced) {
						type = params.designIndex;
						boolean hasAdMediaUrl = !TextUtils.isEmpty(offer.imageUrl);
						// Out-of-range indexes and designs needing a missing image get a picked design
						if (type < 0 || type >= 4 ||
								(!hasAdMediaUrl && BannerDesigns.needsImage(type))) {
							type = BannerDesigns.pickDesign(hasAdMediaUrl);
						}
						adFormat = BannerDesigns.getDesign(type);
					} else {
						// Forced designs always report type 10.
						type = 10;
					}
					int slot = 0;
					// Only styled designs use the requested style index; others use style slot 0.
					if (adFormat.styled) {
						slot = params.styleIndex;
					}
					newAd = new BannerAd(context, type, slot, adFormat, params, offer, forced, adUnit);
				}
			}
			callback.onResult(newAd);
		}
	}
}
