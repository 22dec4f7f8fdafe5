// Stand-in for the platform web-service library's error translator (not served here): HTTP status to error code.
package com.motorola.blur.service.blur;

public class ErrorTranslator {
    public enum ErrorCodes {
        None, Unknown
    }

    public static ErrorCodes toErrorCode(int httpStatus) {
        return httpStatus >= 200 && httpStatus < 300 ? ErrorCodes.None : ErrorCodes.Unknown;
    }
}
