/*
 * Stores the last sync mark and key for each pair of source and data type in one SQLite table,
 * with one row per pair. The single instance owns a DbHelper, and every read or write goes through
 * one of its methods, each of which runs a single SQLite call in its own transaction.
 * storeSyncStatus keeps the one-row-per-pair rule by first looking up an existing _id, then
 * updating that row or inserting a new one. Rows are read back through fromCursor, which depends
 * on the column order of Projections.SYNC_STATUS.
 */
package com.motorola.omni.common.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.motorola.omni.common.CommonUtils;

import java.util.LinkedList;
import java.util.List;

public class SyncDb {
    private static SyncDb sInstance;

    private final Context mContext;
    private final DbHelper mDb;

    private SyncDb(Context ctx) {
        // The application context is kept, not the caller's, so the process-wide instance does not
        // hold on to an activity or service that was passed in.
        mContext = ctx.getApplicationContext();
        mDb = new DbHelper(mContext);
    }

    /**
     * Synchronized so two first calls on different threads cannot build two helpers for the same
     * database file.
     */
    public static synchronized SyncDb getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncDb(context);
        }
        return sInstance;
    }

    /**
     * Counts rows for the source across all data types and is true when there is at least one. A
     * null src is bound as the text "null", so it matches no row whose source was stored as null.
     */
    public boolean hasSyncStatus(String src) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = mDb.query(DbHelper.Tables.SYNC_STATUS,
                    new String[] { "count(*)" },
                    DbHelper.Columns.SOURCE + " = ?",
                    new String[] { String.valueOf(src) },
                    null);

            if (cursor != null && cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            CommonUtils.closeQuietly(cursor);
        }
        return count > 0;
    }

    /**
     * Returns every row of the data type across all sources, in whatever order SQLite yields them
     * because no sort order is passed, or an empty list when none match.
     */
    public List<SyncStatus> getSyncStatusForType(final String dataType) {
        Cursor cursor = null;
        List<SyncStatus> list = new LinkedList<>();
        try {
            cursor = mDb.query(DbHelper.Tables.SYNC_STATUS,
                    DbHelper.Projections.SYNC_STATUS,
                    DbHelper.Columns.SYNC_DATA_TYPE + " = ?",
                    new String[] { String.valueOf(dataType) },
                    null);

            while (cursor != null && cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            CommonUtils.closeQuietly(cursor);
        }
        return list;
    }

    /**
     * Only the first matching row is read; the result is null when the pair has no row.
     */
    public SyncStatus getSyncStatus(final String src, final String dataType) {
        Cursor cursor = null;
        SyncStatus status = null;
        try {
            cursor = mDb.query(DbHelper.Tables.SYNC_STATUS,
                    DbHelper.Projections.SYNC_STATUS,
                    DbHelper.Columns.SOURCE + " = ?" +
                            " AND " +
                            DbHelper.Columns.SYNC_DATA_TYPE + " = ?",
                    new String[] { String.valueOf(src), String.valueOf(dataType) },
                    null);

            if (cursor != null && cursor.moveToNext()) {
                status = fromCursor(cursor);
            }
        } finally {
            CommonUtils.closeQuietly(cursor);
        }
        return status;
    }

    /**
     * Upsert keyed on source plus data type: this query finds the existing _id, and idx stays -1
     * when there is none.
     */
    public boolean storeSyncStatus(final SyncStatus status) {
        Cursor cursor = null;
        long idx = -1;
        try {
            cursor = mDb.query(DbHelper.Tables.SYNC_STATUS,
                    new String[]{DbHelper.Columns._ID},
                    DbHelper.Columns.SOURCE + " = ?" +
                            " AND " +
                            DbHelper.Columns.SYNC_DATA_TYPE + " = ?",
                    new String[] { String.valueOf(status.getSource()), String.valueOf(status.getDataType()) },
                    null);

            if (cursor != null && cursor.moveToNext()) {
                idx = cursor.getLong(0);
            }
        } finally {
            CommonUtils.closeQuietly(cursor);
        }

        // On insert, idx becomes the new row id, or -1 when the insert fails; on update it becomes
        // the count of changed rows. Either way, idx > 0 means a row was written.
        if (idx == -1) {
            idx = mDb.insert(DbHelper.Tables.SYNC_STATUS, toContentValues(status));
        } else {
            idx = mDb.update(DbHelper.Tables.SYNC_STATUS,
                    toContentValues(status),
                    DbHelper.Columns._ID + " = " + idx,
                    null);
        }

        return idx > 0;
    }
    /**
     * Removes the rows for the source across every data type. Because a delete count is never
     * negative, the result is true even when no row matched.
     */
    public boolean removeSyncStatus(final String src) {
        int delCnt = mDb.delete(DbHelper.Tables.SYNC_STATUS,
                DbHelper.Columns.SOURCE + " = ?",
                new String[] { String.valueOf(src) });
        return delCnt >= 0;
    }

    /**
     * Reads columns by position, so indices 0 to 3 must stay in step with Projections.SYNC_STATUS:
     * source, data type, mark, key.
     */
    private SyncStatus fromCursor(Cursor cursor) {
        SyncStatus status = new SyncStatus();
        status.setSource(cursor.getString(0));
        status.setDataType(cursor.getString(1));
        status.setDataMark(cursor.getString(2));
        status.setDataKey(cursor.getString(3));
        return status;
    }

    /**
     * _id is left out, so an insert gets a fresh autoincrement id and an update never changes it.
     */
    private ContentValues toContentValues(SyncStatus status) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.Columns.SOURCE, status.getSource());
        values.put(DbHelper.Columns.SYNC_DATA_TYPE, status.getDataType());
        values.put(DbHelper.Columns.SYNC_MARK, status.getDataMark());
        values.put(DbHelper.Columns.SYNC_KEY, status.getDataKey());
        return values;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        private static final String NAME = "sync.db";
        /**
         * onUpgrade is empty, so raising VERSION would run it and leave the existing table
         * unchanged.
         */
        private static final int VERSION = 1;

        public DbHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createSyncTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // nothing
        }

        /**
         * There is no unique constraint on source and data type; the one-row-per-pair rule depends
         * only on storeSyncStatus looking up before it writes.
         */
        private void createSyncTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " +
                    Tables.SYNC_STATUS + " (" +
                    Columns._ID + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
                    Columns.SOURCE + " TEXT, " +
                    Columns.SYNC_DATA_TYPE + " TEXT, " +
                    Columns.SYNC_MARK + " TEXT, " +
                    Columns.SYNC_KEY + " TEXT" +
                    ")");
        }

        public Cursor query(String table, String[] projection, String selection, String[] args,
                String sortOrder) {
            return query(false, table, projection, selection, args, sortOrder, null);
        }

        /**
         * Each helper method wraps its one call in a transaction and marks it successful only
         * after the call returns; if the call throws, endTransaction rolls it back and the
         * exception reaches the caller.
         */
        public Cursor query(boolean distinct, String table, String[] projection, String selection,
                String[] args, String orderBy, String limit) {
            final SQLiteDatabase db = getReadableDatabase();
            Cursor c;
            db.beginTransaction();
            try {
                c = db.query(distinct, table, projection, selection, args, null, null, orderBy, limit);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return c;
        }

        public long insert(String table, ContentValues values) {
            final SQLiteDatabase db = getWritableDatabase();
            long insertId;
            db.beginTransaction();
            try {
                insertId = db.insert(table, null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return insertId;
        }

        public int delete(String table, String selection, String[] args) {
            final SQLiteDatabase db = getWritableDatabase();
            int deleteCount;
            db.beginTransaction();
            try {
                deleteCount = db.delete(table, selection, args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return deleteCount;
        }

        public int update(String table, ContentValues values, String selection, String[] args) {
            final SQLiteDatabase db = getWritableDatabase();
            int updateCount;
            db.beginTransaction();
            try {
                updateCount = db.update(table, values, selection, args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return updateCount;
        }

        public interface Tables {
            String SYNC_STATUS = "sync_status";
        }

        public interface Columns {
            String _ID = "_id";
            String SOURCE = "source";
            String SYNC_MARK = "mark";
            String SYNC_KEY = "key";
            String SYNC_DATA_TYPE = "data_type";
        }

        /**
         * The order here sets the cursor indices that fromCursor reads.
         */
        public interface Projections {
            String[] SYNC_STATUS = {Columns.SOURCE,
                    Columns.SYNC_DATA_TYPE,
                    Columns.SYNC_MARK,
                    Columns.SYNC_KEY};
        }
    }
}
