// Stand-in for AppBrain's BaseClient: a client that sends messages to a server's actions.
package com.appbrain.client;

import com.appbrain.common.url.ApiUrlBuilder;
import com.appbrain.encoding.Message;
import com.appbrain.errors.RequestException;
import com.appbrain.network.http.HttpCall;

public abstract class BaseClient {
  private ApiUrlBuilder urlBuilder;

  protected final void setUrlBuilder(ApiUrlBuilder urlBuilder) {
    this.urlBuilder = urlBuilder;
  }

  protected abstract HttpCall createCall(Message req, String action);

  /** The response body of the action; null when there is none. */
  protected final byte[] sendRequest(Message req, String action) throws RequestException {
    return createCall(req, action).execute(urlBuilder.build(action));
  }
}
