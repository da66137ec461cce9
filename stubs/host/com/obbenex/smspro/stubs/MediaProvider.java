/*
 * Unlike the real media provider, images here can only be listed, added and opened read-only.
 */
package com.obbenex.smspro.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's media provider (authority "media"), over SQLite: the image list
 * content://media/external/images/media (_id, _data) and, for content://.../media/<id>, the image
 * file itself, which is where the platform asks the provider for an image's thumbnail.
 */
public class MediaProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)" };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is ignored, so an id at its end does not narrow the result as it would on the
        // phone.
        return helper.getReadableDatabase().query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] { "_data" }, "_id = ?", new String[] { uri.getLastPathSegment() }, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("images", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not asked by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not asked by the app");
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }
}
