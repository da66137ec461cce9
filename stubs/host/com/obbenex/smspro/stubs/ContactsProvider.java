package com.obbenex.smspro.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), over SQLite, for
 * what the app asks of it: phone lookup by number (_id, display_name, photo_id), a contact by its
 * uri (_id, display_name, photo_id, has_phone_number), the phones of a contact (data1, the number), raw
 * contacts, data rows (name, phone and photo; insert, update, query, data/<id>) and, through
 * ContentProvider's own applyBatch, batches with back references. Each raw contact makes one
 * contact; a contact's name is its name row, its photo its super-primary photo row, else its first.
 */
public class ContactsProvider extends SqliteProvider {

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String PHOTO = "vnd.android.cursor.item/photo";
    private static final int LOOKUP = 1, CONTACTS = 2, CONTACT = 3, PHONES = 4, RAW = 5, DATA = 6, DATUM = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", LOOKUP);
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "contacts/#", CONTACT);
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
        MATCHER.addURI("com.android.contacts", "raw_contacts", RAW);
        MATCHER.addURI("com.android.contacts", "data", DATA);
        MATCHER.addURI("com.android.contacts", "data/#", DATUM);
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB,"
                        + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)",
                "CREATE VIEW contacts AS SELECT r.contact_id AS _id,"
                        + " (SELECT coalesce(d.data1, trim(coalesce(d.data2, '') || ' ' || coalesce(d.data3, '')))"
                        + " FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + NAME + "') AS display_name,"
                        + " (SELECT d._id FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + PHOTO + "'"
                        + " ORDER BY d.is_super_primary DESC, d._id LIMIT 1) AS photo_id,"
                        + " EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + PHONE + "')"
                        + " AS has_phone_number FROM raw_contacts r",
                "CREATE VIEW phones AS SELECT d._id, d.raw_contact_id, r.contact_id, d.data1, d.data2"
                        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                        + " WHERE d.mimetype = '" + PHONE + "'" };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case LOOKUP:
                return lookup(db, uri.getLastPathSegment(), projection);
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT:
                return db.query("contacts", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            case DATUM:
                return db.query("data", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /** The contacts that have a phone number equal to number, compared as the phone compares them. */
    private Cursor lookup(SQLiteDatabase db, String number, String[] projection) {
        // With a null projection this lookup returns only these three columns, while Android's
        // phone lookup returns all of its columns.
        String[] columns = projection == null ? new String[] { "_id", "display_name", "photo_id" } : projection;
        MatrixCursor result = new MatrixCursor(columns);
        Cursor phones = db.query("phones", new String[] { "contact_id", "data1" }, null, null, null, null, null);
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                Cursor contact = db.query("contacts", columns, "_id = ?", new String[] { phones.getString(0) }, null, null, null);
                if (contact.moveToFirst()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = contact.getString(i);
                    }
                    result.addRow(row);
                }
                contact.close();
            }
        }
        phones.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (MATCHER.match(uri) == RAW) {
            // Each raw contact's contact_id is set to its own id, so every raw contact is a
            // separate contact, whereas Android's provider can join several raw contacts into one.
            long id = db.insert("raw_contacts", null, values);
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(id) });
            return ContentUris.withAppendedId(uri, id);
        }
        if (MATCHER.match(uri) == DATA) {
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return helper.getWritableDatabase().update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws here, whereas Android's contacts provider deletes the matching rows.
        throw new UnsupportedOperationException("Not asked by the app");
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, whereas Android's provider returns a MIME type for the uris it
        // knows.
        return null;
    }
}
