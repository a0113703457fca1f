// Stand-in for AppBrain's AdProvider: the ad networks that a mediation option can name.
package com.appbrain.protocol.mediation;

public enum AdProvider {
  APPBRAIN, ADMOB, FACEBOOK, MOPUB, INMOBI, CHARTBOOST
}
