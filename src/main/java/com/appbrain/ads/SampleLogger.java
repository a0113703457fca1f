package com.appbrain.ads;

import android.content.Context;
import android.os.SystemClock;

/**
 * Reports sampled events, at most once every 30 seconds per sampler.
 */
public final class SampleLogger {

    private static final SampleLogger bannerSampler = new SampleLogger();
    private static final SampleLogger interstitialSampler = new SampleLogger();
    /**
     * MIN_VALUE makes the first call always pass the 30-second check.
     */
    private long lastSampleTime = Long.MIN_VALUE;

    /** Samples a banner event for the provided banner size. */
    public static void sampleBanner(Context context,  String bannerSize) {
        bannerSampler.sample(context, bannerSize, "bcsample");
    }

    /** Samples an interstitial event for the provided ad tag. */
    public static void sampleInterstitial(Context context, String adtag) {
        interstitialSampler.sample(context, adtag, "icsample");
    }

    /**
     * Each sampler keeps its own window, so banner and interstitial samples do not block each
     * other.
     */
    private synchronized void sample(Context context, String tag, String prefName) {
        long now = SystemClock.elapsedRealtime();
        // The window restarts on every call that passes the check, even when the random draw does
        // not report.
        if (lastSampleTime < now - 30000) {
            lastSampleTime = now;
            // The preference defaults to 3, giving a 1 in 8 chance of reporting.
            int sampleCount = Preferences.getInstance().getInt(prefName, 3);
            // Report with a probability of 1 / 2^sampleCount.
            if (Math.random() < 1 / (double) (1 << sampleCount)) {
                LogSender.getInstance(context).logViewError(tag, sampleCount);
            }
        }
    }

    /** Helper class to build a URL query string. */
    static final class QueryBuilder {
        private final StringBuilder query = new StringBuilder();

        public final QueryBuilder withIndex(int index) {
            return withParam("it", String.valueOf(index));
        }

        /** Appends a "tag" param, but only if the given {@code tag} is not null. */
        public final QueryBuilder withTag(String tag) {
            return tag != null ? withParam("tag", tag) : this;
        }

        final QueryBuilder withParam(String key, String value) {
            // Every parameter starts with "&", so the string begins with "&". Values are appended
            // without URL encoding.
            query.append("&").append(key).append("=").append(value);
            return this;
        }

        public final QueryBuilder withSmFlag(boolean smFlag) {
            return withParam("sm", smFlag ? "1" :"0");
        }

        public final QueryBuilder withBannerType(int bannerType) {
            return withParam("bt", String.valueOf(bannerType));
        }

        public final QueryBuilder withMb(boolean mb) {
            return withParam("mb", mb ?  "1" : "0");
        }

        public final QueryBuilder withId(int id) {
            return withParam("id", String.valueOf(id));
        }

        @Override
        public final String toString() {
            return query.toString();
        }
    }
}
