package com.obbenex.smspro.stubs;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's stand-ins under Robolectric: registers the SMS, contacts and media providers, and
 * fills them from a plain text file, one entry a line ('#' starts a comment):
 * <pre>
 * contact|Alice Smith|+15551230001
 * sms|type (1 inbox, 2 sent, 3 draft)|address|yyyy-MM-dd HH:mm|read (0 or 1)|text
 * image|path of an image file
 * </pre>
 */
public final class Phone {

    private Phone() {
    }

    public static void install() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * The phone as the app finds it at launch: the stand-ins in place, the app's three permissions
     * granted and defaultSmsPackage the default SMS app.
     */
    public static void setUp(String defaultSmsPackage) {
        install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(defaultSmsPackage);
    }

    /** Runs the main looper until the condition holds (five seconds at most), letting worker threads post to it. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a contact with a name row and a phone row; returns its contact id. */
    public static long addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.putNull("account_type");
        long raw = Long.parseLong(resolver().insert(Uri.parse("content://com.android.contacts/raw_contacts"), values).getLastPathSegment());
        Uri data = Uri.parse("content://com.android.contacts/data");
        values = new ContentValues();
        values.put("raw_contact_id", raw);
        values.put("mimetype", "vnd.android.cursor.item/name");
        values.put("data1", name);
        resolver().insert(data, values);
        values.put("mimetype", "vnd.android.cursor.item/phone_v2");
        values.put("data1", number);
        resolver().insert(data, values);
        return raw;
    }

    /** Adds a message as the phone stores it; returns its id. */
    public static long addSms(int type, String address, long date, int read, String body) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("address", address);
        values.put("date", date);
        values.put("read", read);
        values.put("body", body);
        return Long.parseLong(resolver().insert(Uri.parse("content://sms"), values).getLastPathSegment());
    }

    public static void addImage(String path) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        resolver().insert(Uri.parse("content://media/external/images/media"), values);
    }

    public static void load(File file) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (String line : Files.readAllLines(file.toPath())) {
            String[] f = line.trim().split("\\|", 6);
            if (f[0].equals("contact")) {
                addContact(f[1], f[2]);
            } else if (f[0].equals("sms")) {
                addSms(Integer.parseInt(f[1]), f[2], format.parse(f[3]).getTime(), Integer.parseInt(f[4]), f[5]);
            } else if (f[0].equals("image")) {
                addImage(new File(f[1]).getAbsolutePath());
            } else if (!f[0].isEmpty() && !f[0].startsWith("#")) {
                throw new IllegalArgumentException("Unknown line in " + file + ": " + line);
            }
        }
    }
}
