/*
 * Static helpers that read device facts, mostly from Android system properties through reflection.
 * Most of them swap an empty or unreadable property for a fixed fallback string. getBlurVersion
 * packs product, carrier, language, country and build numbers into a Version and returns its
 * dot-separated string.
 */
package com.motorola.checkin.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

public class BSUtils {

    /**
     * Builds the blur version string from the device's hardware, carrier, language,
     * country and build information.
     *
     * @return The packed blur version string.
     */
    public static String getBlurVersion() {
        Version v = new Version();
        v.setHardware(getHardwareType());
        v.setCarrier(getCarrier());
        v.setLanguage(getLanguage());
        v.setGeography(getCountry());
        try {
            // The SDK level becomes major, minor is fixed at 0, and the incremental build id must
            // parse as an integer; for example SDK 23 with incremental "45" gives
            // "Blur_Version.23.0.45.<product>.<carrier>.<language>.<country>". A non-numeric
            // incremental such as "eng.1234" throws, and all three numbers fall back to 0.
            v.setMajorMinorVersion(Build.VERSION.SDK_INT, 0, Integer.parseInt(Build.VERSION.INCREMENTAL));
        } catch (Exception e) {
            Log.e("CWCheckin", "Error with auto-generating a blur version string: " + e);
            v.setMajorMinorVersion(0, 0, 0);
        }
        return v.toString();
    }

    public static String getCountry() {
        // A failed lookup returns null, which TextUtils.isEmpty treats like an empty value, so it
        // also ends up as "unknown".
        String country = getSystemStringProperty("ro.product.locale.region");
        if (TextUtils.isEmpty(country)) {
            country = "unknown";
        }
        return country;
    }

    public static String getHardwareType() {
        return Build.PRODUCT;
    }

    public static String getLanguage() {
        String language = getSystemStringProperty("ro.product.locale.language");
        if (TextUtils.isEmpty(language)) {
            language = "unknown";
        }
        return language;
    }

    /**
     * Unlike getLanguage, this reads the current UI configuration and returns the locale's display
     * name (for example "English (United States)"), not a build property.
     */
    public static String getUserLanguage(Context mContext) {
        Resources resources = mContext.getResources();
        Configuration config = resources.getConfiguration();
        Locale locale = config.locale;
        String language = locale.getDisplayName();
        return language;
    }

    public static String getCarrier() {
        String carrier = getSystemStringProperty("ro.carrier");
        if (TextUtils.isEmpty(carrier)) {
            carrier = "unknown";
        }
        return carrier;
    }

    /**
     * Fallback chain: the "ro.trackid" property, then Build.SERIAL, then the fixed
     * "BARCODE_NOT_AVAILABLE" marker.
     */
    public static String readBarcode() {
        String val = getSystemStringProperty("ro.trackid");

        if (val == null || val.equals("")) {
            val = Build.SERIAL;
            if (val == null || val.equals("")) {
                return "BARCODE_NOT_AVAILABLE";
            }
        }

        return val;
    }

    public static String getSWChksum() {
        String prop = getSystemStringProperty("sys.build.version.checksum");
        if (TextUtils.isEmpty(prop)) {
            prop = "FFFF";
        }
        return prop;
    }

    public static String getBootDevice() {
        String prop = getSystemStringProperty("ro.boot.device");
        if (TextUtils.isEmpty(prop)) {
            prop = "NOT_AVAILABLE";
        }
        return prop;
    }

    /**
     * get system property of string type.
     *
     * @param key The key to look up.
     * @return The result read from the system property.
     */
    public static String getSystemStringProperty(String key) {
        // SystemProperties is not part of the public SDK, so it is looked up and called by
        // reflection. Any failure is logged and produces null, which callers must handle.
        String v = null;
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method method = spClass.getMethod("get", new Class<?>[] {
                String.class
            });
            // The method is static, so the receiver passed to invoke is ignored.
            v = (String)method.invoke(spClass, key);
        } catch (Exception e) {
            Log.e("CWCheckin", "get " + key + " from SystemProperties failed", e);
        }
        return v;
    }

    public static String getHardwareRevision() {
        // Unlike the other getters, this has no fallback and may return null or an empty string.
        String v = getSystemStringProperty("ro.hw.revision");
        return v;
    }
}
