/*
 * Turns the store's events and stats into protobuf messages for the uploader and deletes them once
 * uploaded. events(...) pages rows in _id order within a count and byte budget and remembers its
 * date window. clearEvents reuses that window, so it removes only rows inside it up to the last
 * _id returned. stats() sums stat rows per tag and remembers the last _id read, which clearStats
 * uses as its bound.
 */
package com.motorola.checkin.uploader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.checkin.api.Checkin;
import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The events and stats of the check-in store. Rows are removed by _id once they are uploaded, so
 * rows added meanwhile stay for the next upload.
 */
final class CheckinDataSource implements IBcsDS {
    private final ContentResolver mResolver;
    /**
     * Together with mNewest, this is the date window of the latest successful events(...) call.
     * Before any such call the window spans every long, so clearEvents then limits by _id alone.
     */
    private long mOldest = Long.MIN_VALUE;
    private long mNewest = Long.MAX_VALUE;

    CheckinDataSource(Context context) {
        mResolver = context.getContentResolver();
    }

    private static final class EventList implements IEventList {
        private final List<CheckinProtocol.Event> mEvents = new ArrayList<CheckinProtocol.Event>();
        /**
         * The _id of the last event appended; it stays 0 for an empty list.
         */
        private long mLastId;

        @Override
        public List<CheckinProtocol.Event> events() {
            return mEvents;
        }

        /** The _id of the last event in the list. */
        @Override
        public long newest() {
            return mLastId;
        }

        @Override
        public void clearData() {
            // Empties only the in-memory list; rows in the store are untouched.
            mEvents.clear();
        }
    }

    private static final class StatList implements IStatList {
        private final List<CheckinProtocol.Stat> mStats = new ArrayList<CheckinProtocol.Stat>();
        /**
         * The _id of the last stats row read. Every row up to it has been summed into mStats, so
         * clearStats deletes exactly what was reported.
         */
        private long mLastId;

        @Override
        public List<CheckinProtocol.Stat> stats() {
            return mStats;
        }
    }

    @Override
    public IEventList events(int maxEvents, int maxSize, long oldest, long newest) {
        // The provider turns the limit parameter into SQL LIMIT, so at most maxEvents rows come
        // back. A negative maxEvents fails the provider's digits check with
        // IllegalArgumentException.
        Uri uri = Checkin.Events.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", String.valueOf(maxEvents)).build();
        // Both date bounds are inclusive.
        Cursor c = mResolver.query(uri, new String[] { "_id", "tag", "name", "value", "date" },
                "date >= ? AND date <= ?", new String[] { String.valueOf(oldest), String.valueOf(newest) },
                "_id ASC");
        // On a null cursor the previous window is kept and null is returned.
        if (c == null) {
            return null;
        }
        // The window is recorded only after the query succeeds, so clearEvents matches what was
        // actually read.
        mOldest = oldest;
        mNewest = newest;
        EventList list = new EventList();
        int size = 0;
        try {
            while (c.moveToNext()) {
                CheckinProtocol.Event.Builder b = CheckinProtocol.Event.newBuilder()
                        .setTag(c.getString(1)).setTime(c.getLong(4));
                if (!c.isNull(2)) {
                    b.setName(c.getString(2));
                }
                if (!c.isNull(3)) {
                    b.setValue(c.getString(3));
                }
                CheckinProtocol.Event e = b.build();
                // Keeps a running total of serialized sizes. For example, with maxSize 1000 and
                // events of 600 and 500 bytes, the second event makes 1100, so it is left for the
                // next upload.
                size += e.getSerializedSize();
                // the first event always goes, so one large event cannot block the store
                if (size > maxSize && !list.mEvents.isEmpty()) {
                    break;
                }
                list.mEvents.add(e);
                // mLastId advances only for events kept, so clearEvents stops before the first
                // event left out.
                list.mLastId = c.getLong(0);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** One UPLOAD_LIMIT event that tells how many events are held back; nothing is cleared. */
    @Override
    public IEventList events(BcsCore.SpecialCheckinType type) {
        // Counts every event row, with no date window.
        Cursor c = mResolver.query(Checkin.Events.CONTENT_URI, new String[] { "_id" }, null, null, null);
        if (c == null) {
            return null;
        }
        EventList list = new EventList();
        // The tag is the enum constant's name and the value is the row count as text. mLastId
        // stays 0.
        list.mEvents.add(CheckinProtocol.Event.newBuilder().setTag(type.name())
                .setValue(String.valueOf(c.getCount())).setTime(System.currentTimeMillis()).build());
        c.close();
        return list;
    }

    /** The stats rows summed per tag. */
    @Override
    public IStatList stats() {
        Cursor c = mResolver.query(Checkin.Stats.CONTENT_URI, new String[] { "_id", "tag", "count", "sum" },
                null, null, "_id ASC");
        if (c == null) {
            return null;
        }
        StatList list = new StatList();
        // LinkedHashMap keeps tags in order of first appearance, which becomes the order of
        // mStats.
        Map<String, CheckinProtocol.Stat.Builder> byTag = new LinkedHashMap<String, CheckinProtocol.Stat.Builder>();
        try {
            while (c.moveToNext()) {
                CheckinProtocol.Stat.Builder b = byTag.get(c.getString(1));
                if (b == null) {
                    b = CheckinProtocol.Stat.newBuilder().setTag(c.getString(1)).setCount(0).setSum(0);
                    byTag.put(c.getString(1), b);
                }
                // Rows (a, 2, 1.5) and (a, 3, 0.5) become one stat for a with count 5 and sum 2.0.
                b.setCount(b.getCount() + c.getInt(2)).setSum(b.getSum() + c.getDouble(3));
                list.mLastId = c.getLong(0);
            }
        } finally {
            c.close();
        }
        for (CheckinProtocol.Stat.Builder b : byTag.values()) {
            list.mStats.add(b.build());
        }
        return list;
    }

    @Override
    public void clearEvents(long newest) {
        // Deletes rows up to the given _id that also lie in the last events(...) window. Rows with
        // a higher _id or a date outside the window stay.
        mResolver.delete(Checkin.Events.CONTENT_URI, "_id <= ? AND date >= ? AND date <= ?",
                new String[] { String.valueOf(newest), String.valueOf(mOldest), String.valueOf(mNewest) });
    }

    @Override
    public void clearStats(IStatList stats) {
        // The cast means only a list returned by this source's stats() may be passed; any other
        // IStatList type throws ClassCastException.
        mResolver.delete(Checkin.Stats.CONTENT_URI, "_id <= ?",
                new String[] { String.valueOf(((StatList) stats).mLastId) });
    }

    /** The store keeps every event until it is uploaded: there is nothing to configure. */
    @Override
    public void configure(IBcsConfig config) {
    }

    /**
     * This does nothing either.
     */
    @Override
    public void update(IBcsConfig config) {
    }

    @Override
    public String toString() {
        return "CheckinDataSource";
    }
}
