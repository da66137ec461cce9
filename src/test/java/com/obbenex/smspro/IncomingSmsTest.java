/*
 * Feeds a two-part incoming SMS to the app's receiver as one SMS_RECEIVED broadcast. It checks for
 * the joined text stored once in the inbox, for a notification or its absence, and for the open
 * list and details screens being updated. Whether the app is the default SMS app decides whether
 * the message is stored. Whether its process is in the foreground, as judged by
 * Utility.isAppIsInBackground, decides whether a notification is posted.
 */
package com.obbenex.smspro;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.obbenex.smspro.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: an incoming two-part SMS, joined, stored, notified and shown. */
public class IncomingSmsTest extends PhoneTestBase {

    private static final String PART1 = "Your parcel will arrive ";
    private static final String PART2 = "today between 10:00 and 14:00.";

    /** A 3GPP SMS-DELIVER PDU from +15551230001, part seq of 2, UCS-2 text, sent 2026-12-17 10:00:00 UTC. */
    private static byte[] pdu(int seq, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The text is encoded as UTF-16BE bytes and appended after the fixed head, whose last byte
        // carries seq.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = { 0x00, 0x44, 0x0b, (byte) 0x91, 0x51, 0x55, 0x21, 0x03, 0x00, (byte) 0xf1, 0x00, 0x08,
                0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00, (byte) (6 + body.length), 0x05, 0x00, 0x03, 0x2a, 0x02, (byte) seq };
        out.write(head, 0, head.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private void receive() {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu(1, PART1), pdu(2, PART2) });
        app.sendBroadcast(intent);
        // Runs the receiver before the checks.
        ShadowLooper.idleMainLooper();
    }

    private int inboxCount() {
        // Matches only the joined text, so a count of 1 means the parts were joined and stored
        // exactly once.
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "type = 1 AND body = ?",
                new String[] { PART1 + PART2 }, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void theDefaultAppStoresTheJoinedMessageAndTheOpenScreensShowIt() throws Exception {
        Phone.addSms(1, "+15551230001", 1000L, 1, "Earlier");
        SMSActivity activity = launchList();
        ListView list = list(activity);
        MessageDetailsActivity details = openDetails(activity, 0);
        receive();
        assertEquals(1, inboxCount());
        // No notification is expected here, unlike the background case below, which sets the
        // process list itself.
        assertEquals(0, notifications());
        // The open screens show the message a second after it arrives.
        idleOneSecond();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(PART1 + PART2, text(row(list, 0), R.id.msgContentTextview));
        ListView thread = details.findViewById(R.id.msgThreadListView);
        assertEquals(2, thread.getAdapter().getCount());
        assertEquals(PART1 + PART2, text(row(thread, 0), R.id.msgContentTextview));
    }

    @Test
    public void theDetailsOfAnotherThreadDoNotShowIt() throws Exception {
        // The open details screen shows another number's thread, so the new message must not be
        // added there.
        Phone.addSms(1, "+15550009999", 1000L, 1, "Another thread");
        MessageDetailsActivity details = openDetails(launchList(), 0);
        receive();
        idleOneSecond();
        ListView thread = details.findViewById(R.id.msgThreadListView);
        assertEquals(1, thread.getAdapter().getCount());
    }

    @Test
    public void anotherDefaultAppDoesNotStoreItAndInTheBackgroundItIsNotified() {
        setDefaultSmsApp(OTHER_SMS_APP);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // A single background process for this package makes isAppIsInBackground return true, so a
        // notification is due.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        receive();
        assertEquals(0, inboxCount());
        assertEquals(1, notifications());
        // showNotification uses the sender's address as the title.
        assertEquals("+15551230001", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0)).getContentTitle());
    }
}
