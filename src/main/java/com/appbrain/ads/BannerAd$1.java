package com.appbrain.ads;

import android.content.Context;
import android.text.TextUtils;

import com.appbrain.proto.ad.AdResponse;
import com.appbrain.util.Callback;

final class BannerAd$1 implements Callback {

	final Callback outerCallback;
	final Context outerContext;
	final AdRequestParams outerParams;
	final String outerAdUnit;

	BannerAd$1(Callback outerCallback, Context outerContext, AdRequestParams outerParams, String outerAdUnit) {
		this.outerCallback = outerCallback;
		this.outerContext = outerContext;
		this.outerParams = outerParams;
		this.outerAdUnit = outerAdUnit;
	}

	@Override
	public final void onResult(Object result) {
		BannerAd newAd = null;
		AdResponse ad = (AdResponse) result;
		Callback callback = outerCallback;
		Context context = outerContext;
		AdRequestParams p = outerParams;
		String adUnit = outerAdUnit;
		if (ad != null && ad.getOfferCount() != 0) {
			int index = AdRepository.getInstance().pickOfferIndex(context, ad);
			if (index >= 0) {
				AdOffer bannerAd = new AdOffer(ad, index);
				BannerDesigns.Design adFormat;
				int type;
				adFormat = p.forcedDesign;
				boolean forced = adFormat != null;
				if (!forced) {
					type = p.designIndex;
					boolean hasAdMediaUrl = !TextUtils.isEmpty(bannerAd.imageUrl);
					// Out-of-range indexes and designs needing a missing image get a picked design
					if (type < 0 || type >= 4 ||
							(!hasAdMediaUrl && BannerDesigns.needsImage(type))) {
						type = BannerDesigns.pickDesign(hasAdMediaUrl);
					}
					adFormat = BannerDesigns.getDesign(type);
				} else {
					type = 10;
				}
				int slot = 0;
				if (adFormat.styled) {
					slot = p.styleIndex;
				}
				newAd = new BannerAd(context, type, slot, adFormat, p, bannerAd, forced, adUnit);
			}
		}
		callback.onResult(newAd);
	}
}
