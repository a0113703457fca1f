// Stand-in for AppBrain's AdResult: the outcome of one mediation option.
package com.appbrain.protocol.mediation;

public enum AdResult {
  SUCCESS, NO_FILL, ERROR, TIMEOUT, ADAPTER_NOT_FOUND
}
