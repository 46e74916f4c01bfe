/*
 * Keeps alarms in the "alarms" table of alarms.db and serves that table as a content provider. The
 * Uri passed in only decides which observers are told of a change; the caller's where clause and
 * arguments choose the rows. Each write notifies observers and each query's cursor watches its
 * Uri, so lists built on a query refresh after inserts, updates and deletes.
 */
package com.pribeza.lightalarm.deskclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The alarms store: one SQLite table behind content://com.pribeza.lightalarm/alarm. Rows are
 * chosen with the caller's where and its arguments.
 */
public class AlarmProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.pribeza.lightalarm/alarm");

    /**
     * Order matters: Alarm(Cursor) reads these columns by index, 0 to 11.
     */
    static final String[] QUERY_COLUMNS = { "_id", "enabled", "hour", "minutes", "daysofweek",
            "vibrate", "message", "alert", "lightminutes", "screenlight", "flashlight", "flashtime" };

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1; onCreate makes the schema on first open.
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, enabled INTEGER, hour INTEGER,"
                    + " minutes INTEGER, daysofweek INTEGER, vibrate INTEGER, message TEXT,"
                    + " alert TEXT, lightminutes INTEGER, screenlight INTEGER, flashlight INTEGER,"
                    + " flashtime INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The database itself is opened on the first query or write.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sort) {
        Cursor c = mOpenHelper.getReadableDatabase().query("alarms", projection,
                where, whereArgs, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The "message" column lets a row be inserted from empty values. A failed insert gives -1,
        // and the returned Uri then ends in -1.
        long rowId = mOpenHelper.getWritableDatabase().insert("alarms", "message", values);
        Uri newUrl = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(newUrl, null);
        return newUrl;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = mOpenHelper.getWritableDatabase().update("alarms", values,
                where, whereArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = mOpenHelper.getWritableDatabase().delete("alarms", where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every Uri.
        return "vnd.android.cursor.dir/alarms";
    }
}
