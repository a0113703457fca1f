// Stand-in for the Google Analytics (v4) tracker. send() sends nothing: it writes the hit, with
// the tracker's own fields (tracking id, screen name), to android.util.Log under the tag GAv4,
// as "Hit: {key=value, ...}" with the keys sorted, or "Dry run hit: ..." in dry-run mode.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    static final String LOG_TAG = "GAv4";

    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        synchronized (fields) {
            if (screenName == null) {
                fields.remove("&cd");
            } else {
                fields.put("&cd", screenName);
            }
        }
    }

    public void send(Map<String, String> params) {
        final Map<String, String> hit = new TreeMap<String, String>();
        synchronized (fields) {
            hit.putAll(fields);
        }
        hit.putAll(params);
        Log.i(LOG_TAG, (analytics.isDryRun() ? "Dry run hit: " : "Hit: ") + hit);
    }
}
