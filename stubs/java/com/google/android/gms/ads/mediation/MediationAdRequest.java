// Stand-in for the Google Mobile Ads (AdMob) mediation request that a custom event receives; the
// app's custom events read nothing from it.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
