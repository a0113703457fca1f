// Stand-in for AppBrain's ConfigRequester: fetches an ad id's mediation config from the mediation
// server. There is no server here: it asks none and answers the callback with no config (null),
// on the main looper.
package com.appbrain.ads2;

import com.appbrain.AdId;
import com.appbrain.common.MainThread;
import com.appbrain.model.proto.AdIdProto;
import com.appbrain.util.Callback;

public final class ConfigRequester {
  private static final ConfigRequester instance = new ConfigRequester();

  public static ConfigRequester getInstance() {
    return instance;
  }

  public void request(AdId adId, AdIdProto.AdType type, final Callback callback) {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        callback.onResult(null);
      }
    });
  }
}
