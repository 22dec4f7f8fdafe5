/*
 * Holds an eight-part dot-separated version string: flavour, major, minor, build, hardware,
 * carrier, language and geography. fromString parses that layout and toString writes it back out.
 * Equality and hashing compare the full string. Ordering compares the numbers only when hardware,
 * carrier, language and geography all match, and otherwise orders by those text fields.
 */
package com.motorola.checkin.util;

import java.io.IOException;
import java.util.regex.PatternSyntaxException;

/*
 * This is version class used for version string generation
 */
public final class Version implements Comparable<Version> {
    private String mflavour;
    private int mMajor;
    private int mMinor;
    private int mBuild;
    private String mHardware;
    private String mCarrier;
    private String mLanguage;
    private String mGeography;
    private String mTotal;

    /**
     * The constant order fixes where each section sits in the string; reordering it changes both
     * parsing and the meaning of stored strings.
     */
    private enum sec_t {
        flavour,
        major,
        minor,
        build,
        hardware,
        carrier,
        language,
        geography
    }

    public static Version fromString(final String strver) throws IOException {
        String[] parts;
        try {
            // String.split drops trailing empty pieces, so "x.1.2.3.h.c.l." gives seven parts and
            // is rejected below.
            parts = strver.split("\\.");
        } catch (PatternSyntaxException e) {
            throw new IOException(e.toString());
        }

        // Exactly eight parts are required; a dot inside any field, such as a carrier "att.us",
        // gives nine parts and throws.
        if (parts.length != sec_t.values().length) {
            throw new IOException(String.format("not enough parts in version %s: %s",
                                                strver, parts.length));
        }

        Version v = new Version();
        v.mflavour = parts[Version.sec_t.flavour.ordinal()];

        try {
            // Any non-numeric or out-of-range number turns into an IOException that quotes all
            // three raw parts.
            v.mMajor = Integer.parseInt(parts[Version.sec_t.major.ordinal()]);
            v.mMinor = Integer.parseInt(parts[sec_t.minor.ordinal()]);
            v.mBuild = Integer.parseInt(parts[sec_t.build.ordinal()]);
        } catch (Exception e) {
            throw new IOException(
                String.format("failed to parse %s %s %s " +
                              "major minor build number is wrong",
                              parts[Version.sec_t.major.ordinal()],
                              parts[Version.sec_t.minor.ordinal()],
                              parts[Version.sec_t.build.ordinal()]));
        }

        v.mHardware = parts[sec_t.hardware.ordinal()];
        v.mCarrier = parts[sec_t.carrier.ordinal()];
        v.mLanguage = parts[sec_t.language.ordinal()];
        v.mGeography = parts[sec_t.geography.ordinal()];
        // equals and hashCode use mTotal when set, else toString; only fromString sets it;
        // setters never change it.
        v.mTotal = strver;
        return v;
    }

    public Version() {
    }

    @Override
    public String toString() {
        // An empty or null flavour prints as "Blur_Version", and unset text fields print as
        // "null", so a Version built with setters can produce a string that fromString reads back
        // with the literal text "null".
        return
            String.format("%s.%d.%d.%d.%s.%s.%s.%s",
                          (mflavour != null && mflavour.length() > 0)
                          ? mflavour : "Blur_Version",
                          mMajor, mMinor, mBuild,
                          mHardware, mCarrier, mLanguage, mGeography);
    }

    public int getBuildNumber() {
        return mBuild;
    }

    public String getHardware() {
        return mHardware;
    }

    public void setHardware(final String hw) {
        mHardware = hw;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public void setCarrier(final String carrier) {
        mCarrier = carrier;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(final String lang) {
        mLanguage = lang;
    }

    public String getGeography() {
        return mGeography;
    }

    public void setGeography(final String geo) {
        mGeography = geo;
    }

    public void setMajorMinorVersion(int maj, int min, int build) {
        mMajor = maj;
        mMinor = min;
        mBuild = build;
    }

    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object v) {
        // Returns false for null or for any object that is not a Version.
        return (v != null && v instanceof Version)
               ? total().equals(((Version) v).total())
               : false;
    }

    private String total() {
        return mTotal != null ? mTotal : toString();
    }

    /**
     * Throws NullPointerException if any of this version's four family fields is null.
     */
    public boolean equalsFamily(Version v) {
        return mHardware.equals(v.getHardware()) &&
               mCarrier.equals(v.getCarrier()) &&
               mLanguage.equals(v.getLanguage()) &&
               mGeography.equals(v.getGeography());
    }

    @Override
    public int hashCode() {
        return total().hashCode();
    }

    public boolean isDefault() {
        // For example 0.0.0 and 0.0.1 count as default, while 0.0.2 or 0.1.0 do not.
        return (mMajor == 0 && mMinor == 0 && mBuild <= 1);
    }

    /**
     * Within a family this returns the first non-zero difference; for example 5.1.3 against 5.2.0
     * gives 1 - 2 = -1. Across families it returns the first non-zero String.compareTo result,
     * starting with hardware.
     */
    @Override
    public int compareTo(Version v) {
        if (equalsFamily(v) == true) {
            if (mMajor - v.mMajor != 0) {
                return mMajor - v.mMajor;
            } else if (mMinor - v.mMinor != 0) {
                return mMinor - v.mMinor;
            } else if (mBuild - v.mBuild != 0) {
                return mBuild - v.mBuild;
            } else {
                return 0;
            }
        } else {
            int t = mHardware.compareTo(v.mHardware);
            if (t != 0) {
                return t;
            } else if ((t = mCarrier.compareTo(v.mCarrier)) != 0) {
                return t;
            } else if ((t = mLanguage.compareTo(v.mLanguage)) != 0) {
                return t;
            } else if ((t = mGeography.compareTo(v.mGeography)) != 0) {
                return t;
            } else {
                return 0;
            }
        }
    }
}
