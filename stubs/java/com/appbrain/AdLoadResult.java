// Stand-in for AppBrain's AdLoadResult: the app's listener of an ad's events, and the load statuses.
package com.appbrain;

public interface AdLoadResult {
  enum Status {
    NO_FILL
  }

  void onPresented();

  void onAdClicked();

  void onDismissed();
}
