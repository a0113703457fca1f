// Stand-in for MoPub's load error codes. AdMediationMoPub.toLoadErrorCode reads them by ordinal:
// 1 is no fill, 2 an invalid request, 7 a network error; the others are internal errors.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    UNSPECIFIED,
    NO_FILL,
    INVALID_REQUEST,
    SERVER_ERROR,
    INTERNAL_ERROR,
    CANCELLED,
    EXPIRED,
    NETWORK_ERROR
}
