// Stand-in for AppBrain's HttpCall: a POST of a message to a URL. There is no network here: it
// sends nothing, writes what it would send to android.util.Log (tag AppBrain) and fails as a call
// that reached no server.
package com.appbrain.network.http;

import android.util.Log;

import com.appbrain.errors.RequestException;

public final class HttpCall {
  private final byte[] body;

  public HttpCall(byte[] body) {
    this.body = body;
  }

  public byte[] execute(String url) throws RequestException {
    Log.println(Log.INFO, "AppBrain", "POST " + url + ", " + body.length + " bytes: not sent");
    throw new RequestException("No network for " + url);
  }
}
