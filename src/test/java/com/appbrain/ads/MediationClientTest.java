/*
 * Sends a stat request through MediationClient from a separate thread. With no network in the
 * test, it checks that the failure names the mediation host's stat URL and that the POST was
 * logged under the AppBrain tag. It also checks that the caller's request object is left
 * unchanged.
 */
package com.appbrain.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appbrain.data.messages.StatRequest;
import com.appbrain.errors.RequestException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediationClientTest {
  @Test
  public void statGoesToTheMediationHost() throws Exception {
    Preferences.init(RuntimeEnvironment.getApplication());
    final StatRequest req = (StatRequest) StatRequest.newBuilder().setAdUnitId("BANNER-5").build();
    // loadStat runs on its own thread, as a background caller would call it. The task returns the
    // RequestException message so the message can be compared.
    FutureTask<String> task = new FutureTask<>(() -> {
      try {
        MediationClient.getInstance(RuntimeEnvironment.getApplication()).loadStat(req);
        return "sent";
      } catch (RequestException e) {
        return e.getMessage();
      }
    });
    new Thread(task).start();
    String url = "https://mediation1.secondary.example/api/mediation?action=stat";
    // The 10-second bound keeps a hung request from stalling the test.
    assertEquals("No network for " + url, task.get(10, TimeUnit.SECONDS));
    assertTrue(ShadowLog.getLogsForTag("AppBrain").stream()
        .anyMatch(item -> item.msg.startsWith("POST " + url + ", ")));
    // The metadata went on a copy, not on the caller's request.
    assertNull(req.metadata);
  }
}
