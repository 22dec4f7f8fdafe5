// Stand-in for the Under Armour SDK's UaException (not served here): the checked error of SDK calls, with its cause code.
package com.ua.sdk;

public class UaException extends Exception {
    public enum Code { UNKNOWN, NOT_AUTHENTICATED, NETWORK }

    private final Code mCode;

    public UaException() {
        this(Code.UNKNOWN, null);
    }

    public UaException(Code code, String message) {
        super(message);
        mCode = code;
    }

    public Code getCode() {
        return mCode;
    }
}
