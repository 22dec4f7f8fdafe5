// Stand-in for Google Play services' Status (not served here): the status of a call (codes <= 0 are success).
package com.google.android.gms.common.api;

public final class Status {
    private final int mCode;
    private final String mMessage;

    public Status(int code) {
        this(code, null);
    }

    public Status(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mCode <= 0;
    }

    public Status getStatus() {
        return this;
    }

    public int getStatusCode() {
        return mCode;
    }

    public String getStatusMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mCode + ", message=" + mMessage + "}";
    }
}
