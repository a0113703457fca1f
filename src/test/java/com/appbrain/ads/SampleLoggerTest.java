/*
 * Checks SampleLogger's rate-limited error reports, read back from the AppBrain log tag, and the
 * query string its QueryBuilder produces. The banner sampler and the interstitial sampler each
 * report at most once per 30-second window. Each draws a 1 in 2^n chance, where n comes from a
 * preference that is read again on every call, since changing icsample after init takes effect.
 */
package com.appbrain.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SampleLoggerTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private static List<String> reports() {
    List<String> reports = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppBrain")) {
      if (item.msg.startsWith("View error report: ")) {
        // 19 is the length of the "View error report: " prefix.
        reports.add(item.msg.substring(19));
      }
    }
    return reports;
  }

  @Test
  public void reportsAtMostOncePerSamplerEvery30Seconds() {
    SharedPreferences prefs =
        context.getSharedPreferences("appbrain_settings", Context.MODE_PRIVATE);
    // 1 in 2^0 always reports; 1 in 2^30 practically never.
    prefs.edit().putInt("bcsample", 0).putInt("icsample", 30).commit();
    Preferences.init(context);
    SampleLogger.sampleBanner(context, "320x50");
    // The same sampler again within 30 s gives no second report.
    SampleLogger.sampleBanner(context, "320x50");
    SampleLogger.sampleInterstitial(context, "tag1");
    prefs.edit().putInt("icsample", 0).commit();
    // The window restarted on the unreported draw.
    SampleLogger.sampleInterstitial(context, "tag2");
    assertEquals(List.of("320x50, sample 1/1"), reports());
    // Just over 30 s later, both samplers report again.
    ShadowSystemClock.advanceBy(Duration.ofMillis(30001));
    SampleLogger.sampleInterstitial(context, "tag3");
    SampleLogger.sampleBanner(context, "468x60");
    assertEquals(List.of("320x50, sample 1/1", "tag3, sample 1/1", "468x60, sample 1/1"),
        reports());
  }

  @Test
  public void queryBuilderAppendsEachParameter() {
    // A null tag appends nothing, and booleans become 1 or 0. The tag is not URL-encoded, and
    // parameters keep their call order.
    assertEquals("&it=2&sm=1&mb=0&tag=a b&bt=4096&id=7", new SampleLogger.QueryBuilder()
        .withIndex(2).withTag(null).withSmFlag(true).withMb(false).withTag("a b")
        .withBannerType(4096).withId(7).toString());
  }
}
