package com.appbrain.ads;

import android.util.SparseArray;

import com.appbrain.AdLoadResult;
import com.appbrain.common.MainThread;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class to handle storing listener instances and calling events on them.
 */
public class ListenerRegistry {
  private static final String TAG = ListenerRegistry.class.getSimpleName();
  private static final SparseArray<ListenerEntry> listeners = new SparseArray<ListenerEntry>();
  private static final AtomicInteger nextId = new AtomicInteger();

  /**
   * A class storing information about a listener.
   */
  private static final class ListenerEntry {
    final AdLoadResult listener;
    boolean presentedSent;
    boolean clickSent;

    ListenerEntry(AdLoadResult listener) {
      this.listener = listener;
    }
  }

  /**
   * The list of events that can be dispatched on the load result listener.
   */
  public enum EventType {
    PRESENTED, DISMISSED, AD_CLICKED
  }

  /**
   * Registers the given ad load result listener with a unique ID no other listener has. The
   * registration itself always happens asynchronously in the main thread however the ID returned
   * is immediate.
   * 
   * @return a listener ID
   */
  public static int register(final AdLoadResult listener) {
    // -1 is returned for a null listener and is never handed out as an ID.
    int id = -1;
    if (listener != null) {
      // Loops again if the counter wraps around to -1, so that value stays reserved.
      while (id == -1) {
        // -1 stands for no listener
        id = nextId.incrementAndGet();
      }
      
      final int id_ = id;
      // The map is only read or written inside runnables posted to the main thread, so SparseArray
      // needs no locking.
      MainThread.post(new Runnable() {
        @Override
        public final void run() {
          String unused = TAG;
          new StringBuilder("Registering listener with ID ").append(id_).append(".");
          listeners.put(id_, new ListenerEntry(listener));
        }
      });
    }
    return id;
  }

  /**
   * Dispatches the given event on the event listener with the given ID.
   * 
   * @param listenerId The listener ID
   * @param type The event type
   */
  public static void dispatchEvent(final int listenerId, final EventType type) {
    if (listenerId != -1) {
      // Events for ID -1 are dropped without posting anything.
      MainThread.post(new Runnable() {
        @Override
        public final void run() {
          String unused = TAG;
          new StringBuilder("Event type ").append(type).append(" for listener ID ")
              .append(listenerId).append(".");
          ListenerEntry entry = listeners.get(listenerId);
          // An unknown ID can also mean the listener was already dismissed, since dismissal
          // removes the entry.
          if (entry == null) {
            new IllegalStateException("Event listener ID unknown");
            return;
          }

          try {
            switch (type) {
              case PRESENTED:
                // PRESENTED and AD_CLICKED are each delivered at most once per listener.
                if (!entry.presentedSent) {
                  entry.presentedSent = true;
                  entry.listener.onPresented();
                }
                break;
              case AD_CLICKED:
                if (!entry.clickSent) {
                  entry.clickSent = true;
                  entry.listener.onAdClicked();
                }
                break;
              case DISMISSED:
                try {
                  entry.listener.onDismissed();
                } finally {
                  listeners.remove(listenerId);
                }
                break;
            }
          } catch (Throwable e) {
            e.printStackTrace();
          }
        }
      });
    }

  }
}
