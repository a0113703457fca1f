/*
 * Serves an HTML ad from a WebView built in advance. ResponseCallback creates and configures the
 * WebView, exposes a JavaScript interface named "applift_sdk" and loads the response HTML. It then
 * passes a WebViewAd, or null when the response has no HTML, to the wrapped callback.
 */
package com.appbrain.ads;

import android.content.Context;
import android.webkit.WebView;

import com.appbrain.proto.ad.AdResponse;
import com.appbrain.util.Callback;
import com.appbrain.util.WebViewUtils;

public final class WebViewAd extends AdViewProvider {
	private final AdViewProvider.Result adResult;

	WebViewAd(WebView view, String htmlUrl) {
		adResult = new AdViewProvider.Result(view, htmlUrl);
	}

	@Override
	public AdViewProvider.Result createView(int availWidth, int availHeight) {
		// Returns the same prebuilt result for any nonzero size, and null when either dimension is
		// zero.
		return availWidth != 0 && availHeight != 0 ? adResult : null;
	}

	static final class ResponseCallback implements Callback {

		final Callback callback;
		final Context context;

		ResponseCallback(Callback callback, Context context) {
			this.callback = callback;
			this.context = context;
		}

		@Override
		public final void onResult(Object result) {
			WebViewAd newAd = null;
			AdResponse response = (AdResponse) result;
			if (response != null && response.hasHtml()) {
				WebView wv = new WebView(context);
				WebViewUtils.configure(wv);
				wv.addJavascriptInterface(new AdJavascriptInterface(context, false, null, null), "applift_sdk");
				wv.loadData(response.html, "text/html", "UTF-8");
				// The result URL is the response URL with "&html=1" appended.
				String htmlUrl = response.url + "&html=1";
				newAd = new WebViewAd(wv, htmlUrl);
			}
			callback.onResult(newAd);
		}
	}
}
