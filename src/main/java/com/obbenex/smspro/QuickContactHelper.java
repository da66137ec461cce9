/*
 * Looks up a phone number's contact photo in two queries. The phone lookup gives the contact's
 * photo id, the data row with that id gives the image bytes, and those bytes are decoded into a
 * Bitmap. The context and number are fixed at construction, so each helper serves one number.
 */
package com.obbenex.smspro;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Finds the photo of the contact that owns a phone number.
 */
public class QuickContactHelper {

    private Context context;
    private String number;

    public QuickContactHelper(Context context, String number) {
        this.context = context;
        this.number = number;
    }

    /**
     * Returns the contact's photo decoded, or null when the number has no contact or the contact
     * has no photo.
     */
    public Bitmap getThumbnailImg() {
        if (number == null || number.length() == 0) {
            return null;
        }
        // The number is encoded because it becomes a path segment of the filter URI.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { PhoneLookup.PHOTO_ID }, null, null, null);
        long photoId = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                photoId = cursor.getLong(0);
            }
            cursor.close();
        }
        // A photo id of 0 means no matching row or no cursor, so the second query is skipped.
        if (photoId <= 0) {
            return null;
        }
        Cursor photo = context.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                new String[] { Photo.PHOTO }, null, null, null);
        byte[] data = null;
        if (photo != null) {
            if (photo.moveToFirst()) {
                data = photo.getBlob(0);
            }
            photo.close();
        }
        // Bytes that do not form an image also make decodeByteArray return null.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
