package com.appbrain.ads;

import android.content.Context;
import android.webkit.WebView;

import com.appbrain.proto.ad.AdResponse;
import com.appbrain.util.Callback;
import com.appbrain.util.WebViewUtils;

final class WebViewAd$1 implements Callback {

	final Callback outerCallback;
	final Context outerContext;

	WebViewAd$1(Callback outerCallback, Context outerContext) {
		this.outerCallback = outerCallback;
		this.outerContext = outerContext;
	}

	@Override
	public final void onResult(Object result) {
		WebViewAd newAd = null;
		AdResponse ad = (AdResponse) result;
		Callback callback = outerCallback;
		Context context = outerContext;
		if (ad != null && ad.hasHtml()) {
			WebView wv = new WebView(context);
			WebViewUtils.configure(wv);
			wv.addJavascriptInterface(new AdJavascriptInterface(context, false, null, null), "applift_sdk");
			wv.loadData(ad.html, "text/html", "UTF-8");
			String htmlUrl = ad.url + "&html=1";
			newAd = new WebViewAd(wv, htmlUrl);
		}
		callback.onResult(newAd);
	}
}
