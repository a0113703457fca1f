package com.appbrain.ads;

import android.content.Context;
import android.view.View;

import com.appbrain.util.ImageUrls;

import java.util.List;

public final class BannerAd extends AdViewProvider {
	private final int slot;
	final Context context;
	final AdOffer adData;
	final AdRequestParams listener;

	private final String adUnit;
	private final BannerDesigns.Design adFormat;
	private final boolean forced;
	private final int defaultType;

	BannerAd(Context context, int defaultType, int slot, BannerDesigns.Design adFormat, AdRequestParams listener, AdOffer adData, boolean forced, String adUnit) {
		this.context = context;
		this.defaultType = defaultType;
		this.slot = slot;
		this.adFormat = adFormat;
		this.listener = listener;
		this.adData = adData;
		this.forced = forced;
		this.adUnit = adUnit;
	}

	@Override
	public AdViewProvider.Result createView(int availWidth, int availHeight) {
		int mode = forced ? AdViewProvider.Mode.NORMAL : getMode(availWidth, availHeight);
		int type = defaultType;
		BannerDesigns.Design display = adFormat;
		switch(mode) {
			case AdViewProvider.Mode.FALLBACK:
				type = 7;
				display = BannerDesigns.FALLBACK;
				break;

			case AdViewProvider.Mode.NONE:
				return null;
		}

		BannerDesigns.Style adSize = BannerDesigns.STYLES[slot];

		int bannerType = 4096 + slot + type * 1000;
		Tracking.QueryBuilder query = new Tracking.QueryBuilder().withBannerType(bannerType);
		if (listener.settings != null) {
			query.withId(listener.settings.id);
			query.withTag(AdUnitTags.fromAdUnit(adUnit));
		}
		String url = adData.clickUrl + query.toString();
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context ctx = context;
				AdOffer ad = adData;
				AdClickHandler.open(ctx, ad.destination, new AdClickHandler.ClickInfo(ad.trackClick, ad.packageName, url, ad.trackingToken, ad.clickOptions));
				if (ad.trackClick) {
					AdClickHandler.registerClick(ctx, ad.packageName, url, ad.trackingToken);
				}
				listener.notifyClicked();
			}
		};
		BannerDesigns.Content data = new BannerDesigns.Content(adData.title, adData.description, adData.iconUrl, clickListener, url);
		String imgUrl = ImageUrls.resize(adData.imageUrl, availHeight, ImageUrls.Dimension.HEIGHT);
		// Relative image paths are served from the first ad server host
		if (imgUrl.startsWith("/")) {
			List hosts = ApiClient.parseHosts(Preferences.getInstance().getString("adserver", ServerUrls.promoHosts.toString()));
			imgUrl = ((String) hosts.get(0)) + imgUrl;
		}
		BannerDesigns.Request request = new BannerDesigns.Request(data, imgUrl, adSize, availWidth, availHeight);
		View view = display.createView(context, request);
		return new AdViewProvider.Result(view, url);
	}
}
