// Stand-in for AppBrain's AdOptionProto message (com.appbrain.protobuf): the ad option that a
// request reports, read from its stored bytes.
package com.appbrain.protobuf;

import com.appbrain.encoding.MessageBase;

public final class AdOptionProto extends MessageBase {
  /** IllegalArgumentException when the bytes are no AdOptionProto. */
  public static AdOptionProto fromBytes(byte[] bytes) {
    return parse(bytes, AdOptionProto.class);
  }
}
