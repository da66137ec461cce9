/*
 * Handles an incoming SMS broadcast by joining its PDU parts into one body and keeping the sender
 * and timestamp of the last part. When the app is the default SMS app, it writes the message into
 * the system inbox itself. When the app is in the background, it shows a notification. It then
 * asks any live SMSActivity and MessageDetailsActivity instances to refresh their lists for that
 * sender.
 */
package com.obbenex.smspro;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    public final static String SMS_BUNDLE = "pdus";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle intentExtras = intent.getExtras();

        if (intentExtras != null) {
            // The "pdus" extra holds one byte array per PDU, and a long message arrives split
            // across several of them.
            Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
            Utility mUtility = new Utility();
            String smsBody = "";
            String address = "";
            long mTimeStamp = 0;
            // Parts are concatenated in array order, so two parts "Hel" and "lo" give "Hello". The
            // address and timestamp are overwritten on each pass, so the last part's values are
            // kept.
            for (int i = 0; i < sms.length; ++i) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);

                String body = smsMessage.getMessageBody().toString();
                address = smsMessage.getOriginatingAddress();

                smsBody += body;
                mTimeStamp = smsMessage.getTimestampMillis();
            }
            // Only the default SMS app may write to the SMS provider, so the insert is skipped
            // otherwise.
            if (isDefaultSMSApp(context)) {
                //Inserting message in inbox.
                try {
                    ContentValues my_values = new ContentValues();
                    my_values.put(Telephony.TextBasedSmsColumns.BODY, smsBody);
                    my_values.put(Telephony.TextBasedSmsColumns.ADDRESS, address);
                    my_values.put(Telephony.TextBasedSmsColumns.DATE_SENT, mTimeStamp);
                    context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, my_values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mUtility.isAppIsInBackground(context)) {
                mUtility.showNotification(context, address, smsBody);
            }

            try {
                // instance() gives null when that screen is not live, and then no refresh is
                // attempted.
                SMSActivity inst = SMSActivity.instance();
                if (inst != null) {
                    inst.updateList(mTimeStamp, address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                MessageDetailsActivity inst = MessageDetailsActivity.instance();
                if (inst != null) {
                    inst.updateList(mTimeStamp, address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Before KitKat there is no default SMS app setting, so this returns false and no inbox insert
     * happens.
     */
    public boolean isDefaultSMSApp(Context mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(mContext);
            return mContext.getPackageName().equals(defaultSmsPackage);
        } else {
            return false;
        }
    }
}
