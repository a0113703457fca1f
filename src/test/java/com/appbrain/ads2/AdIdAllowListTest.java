/*
 * Checks that AdIdAllowList allows the ids from the "medadids" setting of the current config
 * version. The list is read again only when the stored version changes, and each change goes
 * through Preferences.init.
 */
package com.appbrain.ads2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.appbrain.AdId;
import com.appbrain.ads.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdIdAllowListTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final AdIdAllowList list = AdIdAllowList.getInstance();

  /** Stores the server's settings as they arrive and starts the SDK on them. */
  private void settings(long version, String adIds) {
    context.getSharedPreferences("appbrain_settings", Context.MODE_PRIVATE).edit()
        .putLong("version", version).putString("medadids", adIds).commit();
    Preferences.init(context);
  }

  private boolean allowed(int id) {
    return list.isAllowed(new AdId(id, true, true));
  }

  @Test
  public void allowsTheIdsOfTheCurrentConfigVersion() {
    // At version 0 with no list, any id passes, but a null AdId never does.
    settings(0, null);
    assertFalse(list.isAllowed(null));
    assertTrue(allowed(9));
    // The list is space-separated. The non-number x is skipped, and the repeated 2 does no harm.
    settings(1001, "1 x 2 2");
    assertTrue(allowed(1) && allowed(2));
    assertFalse(allowed(3));
    // The list is read again only when the version changes.
    settings(1001, "3");
    assertTrue(allowed(1));
    assertFalse(allowed(3));
    settings(1002, "3");
    assertTrue(allowed(3));
    assertFalse(allowed(1));
    // A new version with no list allows nothing, unlike version 0.
    settings(1003, null);
    assertFalse(allowed(3));
  }
}
