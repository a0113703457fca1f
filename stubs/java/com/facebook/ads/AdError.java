// Stand-in for Facebook Audience Network's AdError: a code and a message. The app reads 1000 as
// a network error, 1001 as no fill and 1002 or 2002 as an invalid request.
package com.facebook.ads;

public class AdError {
    public static final int INVALID_REQUEST_ERROR_CODE = 1002;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
