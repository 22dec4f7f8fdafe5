// Stand-in for Google Play services' ConnectionResult (not served here): the outcome of a client connection.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;
    public static final int API_UNAVAILABLE = 16;
    public static final int SERVICE_UPDATING = 18;
    public static final int SERVICE_MISSING_PERMISSION = 19;

    private final int mCode;

    public ConnectionResult(int code) {
        mCode = code;
    }

    public boolean isSuccess() {
        return mCode == SUCCESS;
    }

    public int getErrorCode() {
        return mCode;
    }

    /**
     * Any failure gives "error" and the code; the Play services class returns only a message given
     * at construction, otherwise null.
     */
    public String getErrorMessage() {
        return isSuccess() ? null : "error " + mCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mCode + "}";
    }
}
