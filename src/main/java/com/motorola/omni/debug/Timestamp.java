/*
 * Formats the current wall-clock time as hours, minutes and seconds in the device's default time
 * zone, and is used to stamp sensor rows.
 */
package com.motorola.omni.debug;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Timestamp {

    public static final SimpleDateFormat DF_TIME = new SimpleDateFormat("hh:mm:ss");
    private static final SimpleDateFormat DF_DATE = new SimpleDateFormat("dd-MMM-hh-mm-ss");

    public static String getCurrentTime() {
        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        // SimpleDateFormat instances are not thread-safe, so the zone is set and the time
        // formatted under one lock.
        synchronized (DF_TIME) {
            DF_TIME.setTimeZone(tz);

            return DF_TIME.format(d);
        }
    }
}
