/*
 * Makes requests to the mediation server through one shared instance whose URL comes from the
 * "medserver" preference or the default mediation host. Call creation is handed to an anonymous
 * ApiClient whose header hook wraps the request header in RequestMetadata and sets it on
 * ConfigRequest and StatRequest builders. loadStat sends its request under the "stat" action and
 * parses any response bytes as a MediationConfig.
 */
package com.appbrain.ads;

import android.content.Context;

import com.appbrain.client.BaseClient;
import com.appbrain.common.url.ApiUrlBuilder;
import com.appbrain.data.messages.ConfigRequest;
import com.appbrain.data.messages.MediationConfig;
import com.appbrain.data.messages.RequestMetadata;
import com.appbrain.data.messages.StatRequest;
import com.appbrain.encoding.Message;
import com.appbrain.encoding.MessageBase;
import com.appbrain.errors.RequestException;
import com.appbrain.network.http.HttpCall;
import com.appbrain.request.RequestHeader;

/**
 * Used to make API calls to the mediation server.
 */
public final class MediationClient extends BaseClient {
  /**
   * Created lazily under the class lock, so the first caller's Context is the one kept.
   */
  private static MediationClient instance;
  private final ApiClient apiClient;

  private MediationClient(Context context, ApiUrlBuilder apiUrlBuilder) {
    apiClient = new ApiClient(context) {
      @Override
      public final void attachHeader(MessageBase.Builder req, RequestHeader.Builder header) {
        // Attaches the request metadata to the mediation request types.
        if (req instanceof ConfigRequest.Builder) {
          ConfigRequest.Builder builder = (ConfigRequest.Builder) req;
          RequestMetadata.Builder metadata = RequestMetadata.newBuilder().setHeader(header);
          // Runs before writing to builder.instance, so the metadata is set on the builder's own
          // copy of the message.
          builder.copyOnWrite();
          ConfigRequest.setMetadata((ConfigRequest) builder.instance, metadata);
        } else if (req instanceof StatRequest.Builder) {
          StatRequest.Builder builder = (StatRequest.Builder) req;
          RequestMetadata.Builder metadata = RequestMetadata.newBuilder().setHeader(header);
          builder.copyOnWrite();
          StatRequest.setMetadata((StatRequest) builder.instance, metadata);
        }
      }
    };
    setUrlBuilder(apiUrlBuilder);
  }

  /**
   * Returns the singleton instance.
   */
  public static synchronized MediationClient getInstance(Context context) {
    // Once set, later calls return the same instance and ignore their Context argument.
    if (instance == null) {
      // The "medserver" setting takes precedence over the default server url.
      ApiUrlBuilder builder = ApiClient
          .createUrlBuilder(Preferences.getInstance().getString("medserver",
              ServerUrls.mediationHost.toString()),
              "/api/mediation?action=");
      instance = new MediationClient(context, builder);
    }
    return instance;
  }

  /**
   * Sends the stat request and parses the response.
   */
  public final MediationConfig loadStat(StatRequest req) throws RequestException {
    byte[] r = sendRequest(req, "stat");
    // A null response yields null instead of an attempt to parse it.
    return r == null ? null : MediationConfig.parseFrom(r);
  }

  @Override
  protected final HttpCall createCall(Message req, String action) {
    // Routing through apiClient is what applies the metadata hook above to every call.
    return apiClient.createCall(req, action);
  }
}
