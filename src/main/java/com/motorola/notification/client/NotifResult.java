/*
 * Carries the outcome of a notification operation as an error code, detail text and optional error
 * map, and maps server error strings onto ErrorCode values.
 */
package com.motorola.notification.client;

import java.util.Map;

public class NotifResult {
    public static enum ErrorCode {
        NONE,
        NO_SSO_ACCOUNT,
        TIMEOUT,
        DECODE_ERROR,
        ENCODE_ERROR,
        UNKNOWN,
        RADIO_DOWN,

        INTERNAL_SERVER_ERROR,
        SERVICE_DOWN,
        OAUTH_SIGNATURE_INVALID,
        INTERNAL_ERROR,
        SERVICE_UNAVAILABLE,
        ACCESS_DENIED,
        RATE_LIMITED,
        FORBIDDEN,
        INVALID_ARGUMENTS,
        MISSING_REQUIRED_FIELDS,
        INVALID_APP_ID,
        INVALID_CRITERIA,
        THROTTLED,
        EXTERNAL_PAYLOAD_COUNT_TOO_LARGE,
        PARTIAL_ERROR,
        TEMPORARY_ERROR,
    }

    private final ErrorCode mErrorCode;
    private final String mDetailMsg;
    private final Map<String, String> mPartialError;

    public NotifResult(ErrorCode error, String msg, Map<String, String> partial) {
        mErrorCode = error;
        mDetailMsg = msg;
        mPartialError = partial;
    }

    /**
     * The two-argument form leaves the partial-error map null.
     */
    public NotifResult(ErrorCode error, String msg) {
        mErrorCode = error;
        mDetailMsg = msg;
        mPartialError = null;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * Null means no error, and RadioDownError in any letter case maps to RADIO_DOWN. Other strings
     * are upper-cased and looked up by enum name, so timeout gives TIMEOUT, and a string that
     * matches no name gives UNKNOWN.
     */
    public static ErrorCode translateErrMsg(String error) {
        ErrorCode errCode = null;
        if (error == null) {
            errCode = ErrorCode.NONE;
        } else if (error.equalsIgnoreCase("RadioDownError")) {
            errCode = ErrorCode.RADIO_DOWN;
        } else {
            try {
                errCode = ErrorCode.valueOf(error.toUpperCase());
            } catch (Exception e) {
                errCode = ErrorCode.UNKNOWN;
            }
        }
        return errCode;
    }

    /**
     * Null or OK means NONE, and the long see-device-status message means PARTIAL_ERROR. Otherwise
     * a leading NOTIFICATION_ is stripped before the general lookup, so NOTIFICATION_THROTTLED
     * gives THROTTLED.
     */
    public static ErrorCode translateNotifErrMsg(String error) {
        if (error == null || error.equals("OK")) {
            return ErrorCode.NONE;
        }
        if (error.equals("NOTIFICATION_REQUEST_NOT_SUCCESSFUL_SEE_DEVICE_NOTIFICATION_STATUS_FOR_MORE_INFORMATION")) {
            return ErrorCode.PARTIAL_ERROR;
        }
        if (error.startsWith("NOTIFICATION_")) {
            error = error.substring("NOTIFICATION_".length());
        }
        return translateErrMsg(error);
    }
}
