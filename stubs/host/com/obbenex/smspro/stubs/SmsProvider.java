/*
 * Inserts, updates and deletes here send no change notifications, unlike the real provider, so
 * content observers never fire.
 */
package com.obbenex.smspro.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's SMS provider (authority "sms"), over SQLite: content://sms and
 * content://sms/<id> for query, update and delete, content://sms/inbox and content://sms/sent for
 * insert, with the real provider's defaults (date now, one thread_id per address, read 0, seen 0,
 * status -1, date_sent 0) and its default order, newest first.
 */
public class SmsProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body TEXT,"
                        + " service_center TEXT, seen INTEGER DEFAULT 0, creator TEXT)",
                "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)" };
    }

    /** Narrows the selection to the row that content://sms/<id> names. */
    private String where(Uri uri, String selection) {
        String id = uri.getPathSegments().isEmpty() ? null : uri.getLastPathSegment();
        if (id == null || !id.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(id);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query("sms", projection, where(uri, selection), selectionArgs,
                null, null, sortOrder == null ? "date DESC" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String box = uri.getLastPathSegment();
        if ("inbox".equals(box)) {
            row.put("type", 1);
        } else if ("sent".equals(box)) {
            row.put("type", 2);
        }
        if (!row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String address = row.getAsString("address");
        ContentValues thread = new ContentValues();
        thread.put("address", address);
        db.insertWithOnConflict("threads", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.query("threads", new String[] { "_id" }, "address IS ?", new String[] { address }, null, null, null);
        c.moveToFirst();
        row.put("thread_id", c.getLong(0));
        c.close();
        long id = db.insert("sms", null, row);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("sms", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/sms";
    }
}
