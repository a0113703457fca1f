// Stand-in for AppBrain's Message: a message that the SDK sends or receives.
package com.appbrain.encoding;

public interface Message {
  byte[] toByteArray();

  /** A builder on a copy-on-write view of this message. */
  MessageBase.Builder toBuilder();
}
