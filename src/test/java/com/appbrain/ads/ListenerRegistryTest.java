/*
 * Checks ListenerRegistry's dispatch rules. A null listener is refused with -1. PRESENTED and
 * AD_CLICKED reach a listener once each, and DISMISSED removes it, so later events to that id are
 * dropped. An exception thrown from a callback does not stop dispatch to other ids. Delivery is
 * checked after the main looper is idled, against the expected order.
 */
package com.appbrain.ads;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.appbrain.AdLoadResult;
import com.appbrain.ads.ListenerRegistry.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerRegistryTest {
  private final List<String> calls = new ArrayList<>();

  private AdLoadResult listener(final String name) {
    return new AdLoadResult() {
      @Override public void onPresented() { calls.add(name + " presented"); }
      @Override public void onAdClicked() { calls.add(name + " clicked"); }
      // The throw checks that a failing listener does not break delivery: b's event still arrives
      // after it.
      @Override public void onDismissed() {
        calls.add(name + " dismissed");
        throw new IllegalStateException("listener fails");
      }
    };
  }

  @Test
  public void presentedAndClickedOnceEachThenDismissedRemoves() {
    assertEquals(-1, ListenerRegistry.register(null));
    int a = ListenerRegistry.register(listener("a"));
    int b = ListenerRegistry.register(listener("b"));
    for (EventType type : asList(EventType.PRESENTED, EventType.AD_CLICKED, EventType.PRESENTED,
        EventType.AD_CLICKED, EventType.DISMISSED, EventType.DISMISSED, EventType.AD_CLICKED)) {
      ListenerRegistry.dispatchEvent(a, type);
    }
    ListenerRegistry.dispatchEvent(b, EventType.PRESENTED);
    // Dispatching to -1, the id given to a refused null listener, is dropped without error.
    ListenerRegistry.dispatchEvent(-1, EventType.PRESENTED);
    shadowOf(getMainLooper()).idle();
    assertEquals(asList("a presented", "a clicked", "a dismissed", "b presented"), calls);
  }
}
