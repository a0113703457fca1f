// Stand-in for AppBrain's Callback: receives the result of an asynchronous call.
package com.appbrain.util;

public interface Callback {
  void onResult(Object result);
}
