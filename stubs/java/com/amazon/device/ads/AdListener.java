// Stand-in for Amazon Mobile Ads' banner listener (the type that AdLayout.setListener takes).
package com.amazon.device.ads;

public interface AdListener {

    void onAdLoaded(AdLayout adLayout);

    void onAdFailedToLoad(AdLayout adLayout, String errorMessage);
}
