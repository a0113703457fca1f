// Stand-in for AppBrain's ApiClient: makes the calls of a client of the SDK's servers. A request
// carries a header with the device's RequestInfo, which the subclass attaches.
package com.appbrain.ads;

import android.content.Context;

import com.appbrain.common.net.HostList;
import com.appbrain.common.url.ApiUrlBuilder;
import com.appbrain.encoding.Message;
import com.appbrain.encoding.MessageBase;
import com.appbrain.network.http.HttpCall;
import com.appbrain.request.RequestHeader;

import java.util.List;

public abstract class ApiClient {
  private final Context context;

  public ApiClient(Context context) {
    this.context = context.getApplicationContext();
  }

  public abstract void attachHeader(MessageBase.Builder req, RequestHeader.Builder reqH);

  /** Off the main thread only (the header's RequestInfo is built here). */
  public HttpCall createCall(Message req, String action) {
    MessageBase.Builder builder = req.toBuilder();
    RequestHeader.Builder header = RequestHeader.newBuilder()
        .setRequestInfo(RequestInfoBuilder.create(context).buildRequest(false));
    attachHeader(builder, header);
    return new HttpCall(builder.build().toByteArray());
  }

  /** URLs of host + path + action, from a comma-separated host list. */
  public static ApiUrlBuilder createUrlBuilder(String hosts, String path) {
    return new ApiUrlBuilder(parseHosts(hosts), path);
  }

  /** The hosts of a comma-separated list, in order. */
  public static List<String> parseHosts(String hosts) {
    return HostList.parse(hosts).build().getHosts();
  }
}
