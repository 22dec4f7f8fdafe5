// Stand-in for the vendor's string helpers (not served here): masks a login for the log.
package com.motorola.ccc.util;

public class StringUtils {

    /** Keeps the first two characters and masks the rest. */
    public static String obfuscate(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.substring(0, Math.min(2, s.length())));
        while (sb.length() < s.length()) {
            sb.append('*');
        }
        return sb.toString();
    }
}
