// Stand-in for AppBrain's RequestException: a call to a server that failed.
package com.appbrain.errors;

public class RequestException extends Exception {
  public RequestException(String message) {
    super(message);
  }

  public RequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
