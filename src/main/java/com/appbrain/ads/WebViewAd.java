package com.appbrain.ads;

import android.webkit.WebView;

public final class WebViewAd extends AdViewProvider {
	private final AdViewProvider.Result adResult;

	WebViewAd(WebView view, String htmlUrl) {
		adResult = new AdViewProvider.Result(view, htmlUrl);
	}

	@Override
	public AdViewProvider.Result createView(int availWidth, int availHeight) {
		return availWidth != 0 && availHeight != 0 ? adResult : null;
	}
}
