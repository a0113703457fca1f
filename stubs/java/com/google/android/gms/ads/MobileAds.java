// Stand-in for the Google Mobile Ads (AdMob) SDK's initialiser: takes the app id and returns.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
