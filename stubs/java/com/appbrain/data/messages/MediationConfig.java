// Stand-in for AppBrain's MediationConfig message: the ordered ad options of an ad unit.
package com.appbrain.data.messages;

import com.appbrain.encoding.MessageBase;
import com.appbrain.errors.RequestException;
import com.appbrain.messages.AdOptionProto;

import java.util.ArrayList;
import java.util.List;

public final class MediationConfig extends MessageBase {
  public final List<AdOptionProto> options = new ArrayList<AdOptionProto>();

  public static MediationConfig parseFrom(byte[] bytes) throws RequestException {
    try {
      return parse(bytes, MediationConfig.class);
    } catch (IllegalArgumentException e) {
      throw new RequestException("Unreadable mediation config", e);
    }
  }
}
