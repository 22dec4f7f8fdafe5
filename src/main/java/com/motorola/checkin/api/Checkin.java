/*
 * Writes checkin events, statistics and properties into the content provider behind the three
 * CONTENT_URI constants, and reads properties back. Each write builds a ContentValues row with a
 * "tag" column and calls ContentResolver.insert, returning the resulting Uri, or null when the
 * failure is caught and logged instead of thrown. Event inserts name their target table through a
 * "tagType" query parameter on the events URI, while properties are read back by querying the
 * "value" column for a matching tag.
 */
package com.motorola.checkin.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public final class Checkin {

    private static final String TABLE_EVENT = "eventTags";
    private static final String TABLE_PROCESS = "processTags";
    private static final String TABLE_KERNEL = "kernelEventTags";

    private static final String TAGTYPE_PARAM = "tagType";

    /**
     * These APIs allow the insertion of Events from an Android device.  Use the logEvent
     * method family which should cover most usages.  To query events, use the
     * content:// URI: CONTENT_URI
     * You may also log device stats using updateStats, or properties using setProperty
     */
    public static Uri logEvent(ContentResolver cr, String tagLabel, String value) {
        // Defaults to the eventTags table.
        return logEvent(cr, tagLabel, value, TABLE_EVENT);
    }

    public static Uri logEvent(ContentResolver cr, String tagLabel, String value,
                               String table) {
        // Stays null if validation or the insert fails, so callers get null rather than an
        // exception.
        Uri result = null;

        try {
            // Check for valid table of Event
            if (!TABLE_EVENT.equals(table) && !TABLE_PROCESS.equals(table) &&
                    !TABLE_KERNEL.equals(table)) {
                // Only the three table names pass; anything else is thrown here and caught below,
                // so for example table "foo" logs a warning and returns null without touching the
                // resolver.
                throw new IllegalArgumentException("Invalid tagType being insterted: " + table);
            }

            final Uri.Builder b = Events.CONTENT_URI.buildUpon();
            b.appendQueryParameter(TAGTYPE_PARAM, table);

            final ContentValues values = new ContentValues();
            values.put("tag", tagLabel);
            // A null value leaves the column out of the row instead of storing an explicit null.
            if (value != null) {
                values.put("value", value);
            }
            result = cr.insert(b.build(), values);
        } catch (IllegalArgumentException e) {
            Log.w("Checkin", "Can't log event " + tagLabel + ": " + e);
        } catch (SQLException e) {
            Log.e("Checkin", "Can't log event " + tagLabel, e);
        }
        return result;
    }

    /**
     * Passes table straight through as tagType without the three-name check of the overload above,
     * and also stores label in the "name" column.
     */
    public static Uri logEvent(ContentResolver cr, String tagLabel, String label, String value,
                               String table) {
        Uri result = null;

        try {
            final Uri.Builder b = Events.CONTENT_URI.buildUpon();
            b.appendQueryParameter(TAGTYPE_PARAM, table);

            final ContentValues values = new ContentValues();
            values.put("tag", tagLabel);
            values.put("name", label);
            if (value != null) {
                values.put("value", value);
            }
            result = cr.insert(b.build(), values);
        } catch (IllegalArgumentException e) {
            Log.w("Checkin", "Can't log event " + tagLabel + ": " + e);
        } catch (SQLException e) {
            Log.e("Checkin", "Can't log event " + tagLabel, e);
        }
        return result;
    }

    /**
     * Inserts one stats row keyed by the enum constant's name, e.g. "HTTP_REQUEST".
     */
    public static Uri updateStats(ContentResolver cr, Stats.Tag tagLabel, int count, double sum) {
        Uri result = null;

        try {
            final ContentValues values = new ContentValues();
            values.put("tag", tagLabel.toString());

            // count and sum are only stored when non-zero
            if (count != 0) {
                values.put("count", count);
            }
            // Example: count 0 and sum 2.5 yield a row holding only tag and sum; count 0 and sum 0
            // yield a row holding only tag.
            if (sum != 0) {
                values.put("sum", sum);
            }
            result = cr.insert(Stats.CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            Log.w("Checkin", "Can't update stat " + tagLabel + ": " + e);
        } catch (SQLException e) {
            Log.e("Checkin", "Can't update stat " + tagLabel, e);
        }
        return result;

    }

    /**
     * Only SQLException is caught here, so an IllegalArgumentException from insert reaches the
     * caller.
     */
    public static Uri setProperty(ContentResolver cr, Properties.Tag tagLabel, String value) {
        Uri result = null;
        try {
            final ContentValues values = new ContentValues();
            values.put("tag", tagLabel.toString());
            values.put("value", value);
            result = cr.insert(Properties.CONTENT_URI, values);
        } catch (SQLException e) {
            Log.e("Checkin", "Can't set property " + tagLabel, e);
        }
        return result;
    }

    /**
     * Returns the value of the first row whose tag matches, or null when the resolver returns no
     * cursor, no row matches, or any exception is thrown.
     */
    public static String getProperty(ContentResolver cr, Properties.Tag tagLabel) {
        Cursor c = null;
        try {
            c = cr.query(Properties.CONTENT_URI,
                    new String[] { "value" },
                    "tag = ?",
                    new String[] { tagLabel.toString() }, null);
            if (c == null) {
                Log.e("Checkin", "Can't get property, null tag " + tagLabel);
                return null;
            }
            final int idx = c.getColumnIndex("value");
            if (!c.moveToNext()) {
                // query returned no rows, assume that equates to tag not found
                // and return null
                return null;
            }
            // Only the first matching row is read; further rows with the same tag are ignored.
            return c.getString(idx);
        } catch (Exception e) {
            Log.e("Checkin", "Can't get property " + tagLabel, e);
        } finally {
            // guard against NPEs in case cr.query returns null
            if (c != null) {
                // Runs on every exit path, including the early returns above.
                c.close();
            }
        }
        return null;
    }
    
    /**
     * Table of statistics collected on the device
     */
    public interface Stats extends BaseColumns {
        public static final Uri CONTENT_URI
            = Uri.parse("content://com.motorola.checkin.motobody/stats");
        /**
         * The enum has no bodies, so toString gives the constant name, which becomes the stored
         * tag.
         */
        public enum Tag { BROWSER_SNAP_CENTER,
            BROWSER_TEXT_SIZE_CHANGE,
            BROWSER_ZOOM_OVERVIEW,
            BROWSER_TIME_PORTRAIT,
            BROWSER_TIME_LANDSCAPE,
            CRASHES_REPORTED,
            CRASHES_TRUNCATED,
            ELAPSED_REALTIME_SEC,
            ELAPSED_UPTIME_SEC,
            HTTP_REQUEST,
            HTTP_REUSED,
            HTTP_STATUS,
            PHONE_GSM_REGISTERED,
            PHONE_GPRS_ATTEMPTED,
            PHONE_GPRS_CONNECTED,
            PHONE_RADIO_RESETS,
            TEST,
            NETWORK_RX_MOBILE,
            NETWORK_TX_MOBILE,
            PHONE_CDMA_REGISTERED,
            PHONE_CDMA_DATA_ATTEMPTED,
            PHONE_CDMA_DATA_CONNECTED,
            EVENTS_DROPPED,
            CG_WID2DASH,
            CG_COMMENT_NOTF_RECV,
            CG_RAT_NOTF_RECV,
            CG_TAG_NOTF_RECV,
            CG_ADD_COMMENT,
            CG_ADD_TAG,
            CG_ADD_RATING,
            CG_VIEW_MY_WEB_ALBUM,
            CG_VIEW_MY_FRIEND_MEDIA,
            CG_VIEW_MEDIA_ID }
    }
    
    /**
     * Table of checkin events.
     */
    public interface Events extends BaseColumns {
        /**
         * Base URI for logEvent inserts; the table is chosen by the tagType query parameter.
         */
        public static final Uri CONTENT_URI
            = Uri.parse("content://com.motorola.checkin.motobody/events");
    }
    
    /** Table of device properties.
     */
    public interface Properties extends BaseColumns {
        public static final Uri CONTENT_URI
            = Uri.parse("content://com.motorola.checkin.motobody/properties");
        /**
         * CheckinDataHandler stores SW_VERSION, DEVICE_PROPERTIES and DEVICE_INFO keyed by name(),
         * which here equals the toString() that getProperty queries with.
         */
        public enum Tag { DESIRED_BUILD,
                          EVENT_LIMIT,
                          PROCESS_TAGS,
                          EVENT_TAGS,
                          LOG_LEVEL,
                          PRIV_BITFIELD,
                          SW_VERSION,
                          DEVICE_PROPERTIES,
                          DEVICE_INFO }
    }

    
}
