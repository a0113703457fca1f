package com.appbrain.ads2;

import com.appbrain.AdId;
import com.appbrain.ads.Preferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of supported mediated ad ids on the client.
 */
public final class AdIdAllowList {
  private static final AdIdAllowList instance = new AdIdAllowList();
  private final Set ids = new HashSet();
  private long lastVersion;

  public static AdIdAllowList getInstance() {
    return instance;
  }

  /**
   * Null is never allowed. Version 0 allows every id; otherwise the list is rebuilt only when the
   * preference version changes.
   */
  public final synchronized boolean isAllowed(AdId id) {
    boolean result = false;
    if (id != null) {
      long version = Preferences.getInstance().version;
      // if server config version is 0. We didn't download the config yet thus we make it so that
      // we don't drop any ids until we download the config
      result = true;
      if (version != 0) {
        if (lastVersion != version) {
          ids.clear();
          lastVersion = version;
          // A missing "medadids" entry leaves the set empty, so every id is rejected once a
          // version is known.
          String adidsString = Preferences.getInstance().getString("medadids", null);
          if (adidsString != null) {
            // Known ad ids supported on the client
            String[] adids = adidsString.split(" ");
            int length = adids.length;
            for (int i = 0; i < length; i++) {
              // Entries that fail to parse are skipped, and repeated entries collapse in the set.
              AdId adid = AdId.parse(adids[i]);
              if (adid != null) {
                ids.add(adid);
              }
            }
          }
        }
        result = ids.contains(id);
      }
    }
    return result;
  }
}
