// Stand-in for AppBrain's AdStats: the mediation statistics of each ad unit. An entry collects a
// load's option results and events until it is done; flush sends nothing (no network here) and
// writes each done entry to android.util.Log (tag AppBrain).
package com.appbrain.ads2;

import android.content.Context;
import android.util.Log;

import com.appbrain.AdId;
import com.appbrain.data.messages.MediationConfig;
import com.appbrain.data.messages.StatRequest;
import com.appbrain.messages.AdOptionProto;
import com.appbrain.model.proto.AdIdProto;
import com.appbrain.protocol.mediation.AdResult;
import com.appbrain.protocol.mediation.OptionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AdStats {
  /** The state of an entry; LOADING until shown or done. */
  public enum State {
    LOADING, SHOWING, DONE
  }

  /** The statistics of one load of an ad unit. */
  public static final class Entry {
    public final String adUnitId;
    public State state = State.LOADING;
    public final StatRequest.Builder builder = StatRequest.newBuilder();

    Entry(String adUnitId) {
      this.adUnitId = adUnitId;
      builder.setAdUnitId(adUnitId);
    }
  }

  private static final AdStats instance = new AdStats();
  private final Map<String, Entry> entries = new HashMap<String, Entry>();
  private final Map<String, MediationConfig> configs = new HashMap<String, MediationConfig>();
  private final List<Entry> done = new ArrayList<Entry>();

  public static AdStats from(Context context) {
    return instance;
  }

  /** The ad unit of an ad id and type, such as "BANNER-12". */
  public String getAdUnitId(AdId adId, AdIdProto.AdType type) {
    return type + "-" + adId;
  }

  public synchronized void saveMediationConfig(String adUnitId, MediationConfig config) {
    configs.put(adUnitId, config);
  }

  public synchronized void recordResult(String adUnitId, AdOptionProto option, AdResult result) {
    entry(adUnitId).builder.addOptionResult(
        OptionResult.newBuilder().setOption(option).setResult(result));
  }

  public synchronized void recordOpened(String adUnitId) {
    entry(adUnitId).builder.setOpened();
  }

  public synchronized void recordClicked(String adUnitId) {
    entry(adUnitId).builder.setClicked();
  }

  public synchronized void recordClosed(String adUnitId) {
    Entry entry = entry(adUnitId);
    entry.builder.setClosed();
    entry.state = State.DONE;
    saveEntry(entry);
    flush();
  }

  /** Ends the unit's current load. */
  public synchronized void finish(String adUnitId) {
    Entry entry = entry(adUnitId);
    entry.state = State.DONE;
    saveEntry(entry);
    flush();
  }

  /** The unit's current entry if it is in the given state, else null. */
  public synchronized Entry findEntry(String adUnitId, State state) {
    Entry entry = entries.get(adUnitId);
    return entry != null && entry.state == state ? entry : null;
  }

  /** Keeps the entry as its unit's current one; a done entry waits for flush. */
  public synchronized void saveEntry(Entry entry) {
    if (entry.state == State.DONE) {
      entries.remove(entry.adUnitId);
      if (!done.contains(entry)) {
        done.add(entry);
      }
    } else {
      entries.put(entry.adUnitId, entry);
    }
  }

  public synchronized void flush() {
    for (Iterator<Entry> i = done.iterator(); i.hasNext(); ) {
      Log.println(Log.INFO, "AppBrain", "Mediation stats: " + i.next().builder.build());
      i.remove();
    }
  }

  private Entry entry(String adUnitId) {
    Entry entry = entries.get(adUnitId);
    if (entry == null) {
      entry = new Entry(adUnitId);
      entries.put(adUnitId, entry);
    }
    return entry;
  }
}
