// Stand-in for AppBrain's entry point: hands out the one AdService.
package com.appbrain;

public final class AppBrain {
    private static final AdService ads = new AdService();

    private AppBrain() {
    }

    public static AdService getAds() {
        return ads;
    }
}
