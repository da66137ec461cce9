package com.obbenex.smspro;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helpers shared by the screens and the receiver: sending, deleting and marking messages, the
 * default-app test, dates, the provider's codes in words, pictures and notifications.
 */
public class Utility {

    private Context mContext;

    public Utility() {
    }

    public Utility(Context context) {
        mContext = context;
    }

    public void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the text to the number, divided into as many parts as it needs.
     */
    public void sendSMS(String number, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);
        smsManager.sendMultipartTextMessage(number, null, parts, null, null);
        // The open list shows the message a second later, once the caller has stored it.
        SMSActivity list = SMSActivity.instance();
        if (list != null) {
            list.updateListAfterMsgSent(message, number);
        }
    }

    public boolean isDefaultSMSApp() {
        return new SMSBroadcastReceiver().isDefaultSMSApp(mContext);
    }

    public void deleteSMS(long id) {
        mContext.getContentResolver().delete(Uri.parse("content://sms/" + id), null, null);
    }

    public void setMessageStatusRead(Uri uri, ContentResolver contentResolver, int id) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        contentResolver.update(uri, values, "_id = ?", new String[] { String.valueOf(id) });
    }

    public String getContactName(Context context, String phoneNumber) {
        return SMSActivity.getContactName(context, phoneNumber);
    }

    /**
     * Returns a copy of the picture cut to the largest circle that fits it.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f,
                Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public String getDate(long millis) {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(new Date(millis));
    }

    public String getDateWithDay(long millis) {
        return new SimpleDateFormat("EEE, dd MMM yyyy, hh:mm a").format(new Date(millis));
    }

    /**
     * The provider's type codes 1 to 6 in words; "" for any other value.
     */
    public String getMessageType(String type) {
        String[] types = { "Inbox", "Sent", "Draft", "Outbox", "Failed", "Queued" };
        for (int i = 0; i < types.length; i++) {
            if (String.valueOf(i + 1).equals(type)) {
                return types[i];
            }
        }
        return "";
    }

    public String getMessageReadStatus(String read) {
        return "1".equals(read) ? "Read" : "0".equals(read) ? "Unread" : "";
    }

    public String getMessageSeenStatus(String seen) {
        return "1".equals(seen) ? "Seen" : "0".equals(seen) ? "Not seen" : "";
    }

    /**
     * The provider's status codes: -1 none, 0 complete, 32 pending, 64 failed; "" for any other.
     */
    public String getMessageStatus(String status) {
        if ("-1".equals(status)) {
            return "None";
        } else if ("0".equals(status)) {
            return "Complete";
        } else if ("32".equals(status)) {
            return "Pending";
        } else if ("64".equals(status)) {
            return "Failed";
        }
        return "";
    }

    /**
     * True unless one of the app's processes is in the foreground.
     */
    public boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(process.processName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Posts a notification of the message from address; tapping it opens the conversation list.
     */
    public void showNotification(Context context, String address, String body) {
        Intent intent = new Intent(context, SMSActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.android_logo)
                .setContentTitle(address)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(address.hashCode(), notification);
    }
}
