/*
 * A SQLite-backed ContentProvider that serves three tables, each addressed by a URI whose single
 * path segment is the table name. Every operation resolves its table through table(), so any other
 * path fails with IllegalArgumentException. The helper creates the database file lazily on the
 * first read or write, and queries, inserts, deletes and updates pass the caller's selection and
 * values straight to SQLite.
 */
package com.motorola.checkin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * The check-in store (authority com.motorola.checkin.motobody) with the tables events, stats and
 * properties of com.motorola.checkin.api.Checkin. A property insert replaces the property of that
 * tag; events and stats rows are added, and the uploader removes them once sent. A query takes
 * an optional "limit" parameter.
 */
public class CheckinProvider extends ContentProvider {
    /**
     * These are the only path segments that table() accepts.
     */
    private static final List<String> TABLES = Arrays.asList("events", "stats", "properties");

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "checkin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The date column is NOT NULL, and insert fills it in when an events row arrives
                // without one.
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT NOT NULL,"
                        + " name TEXT, value TEXT, date INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT NOT NULL,"
                        + " count INTEGER, sum REAL)");
                // The UNIQUE constraint on tag is what lets CONFLICT_REPLACE in insert replace an
                // existing property instead of adding a second one.
                db.execSQL("CREATE TABLE properties (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " tag TEXT NOT NULL UNIQUE, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Accepts exactly one known segment, for example .../events; .../events/5, an empty path or an
     * unknown name throws.
     */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1 || !TABLES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String limit = uri.getQueryParameter("limit");
        // Only plain digits pass, for example "500"; "5,10" or "-1" throws, so the value can go
        // straight into the SQL LIMIT clause.
        if (limit != null && !limit.matches("\\d+")) {
            throw new IllegalArgumentException("Bad limit " + limit);
        }
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Works on a copy so the date added below never changes the caller's ContentValues.
        ContentValues row = new ContentValues(values);
        if (table.equals("events") && !row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        // A property whose tag already exists is replaced (the old row is deleted and a new _id
        // assigned). Events and stats have no unique column besides _id, so their rows are added
        // unless the values carry an existing _id.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table, null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
        // SQLite reports a failed insert as -1, which becomes a null URI here.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted; a null selection deletes every row of the table.
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // A directory MIME type ending in the table name, for example ending in ".events".
        return "vnd.android.cursor.dir/vnd.motorola.checkin." + table(uri);
    }
}
