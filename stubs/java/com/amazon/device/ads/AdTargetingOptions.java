// Stand-in for Amazon Mobile Ads' targeting options: the app sets none, so it holds nothing.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
