/*
 * Drives the compose dialog and a row's quick-reply dialog by typing into their fields and
 * clicking send. It then checks the sender's last multipart call and the sent box of the SMS
 * provider. The first test also checks the list after its one-second delayed update.
 */
package com.obbenex.smspro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.obbenex.smspro.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: compose with the contact picker, and quick reply from a row. */
public class ComposeTest extends PhoneTestBase {

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Reads the address of the sent-box row (type 2) whose body equals the given text; it assumes
     * such a row exists and reads the first match.
     */
    private String sentBoxAddress(String body) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "address" },
                "type = 2 AND body = ?", new String[] { body }, null);
        c.moveToFirst();
        String address = c.getString(0);
        c.close();
        return address;
    }

    @Test
    public void composeToAPickedContactSendsStoresAndShowsIt() throws Exception {
        long bob = Phone.addContact("Bob Jones", "+15551230002");
        SMSActivity activity = launchList();
        activity.findViewById(R.id.composeMsgButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.contactPickBtn).performClick();
        // The pick button starts a contact picker for a result; the test answers it directly with
        // Bob's contact URI.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + bob)));
        // Three copies of the 56-character sentence make 168 characters, more than one SMS holds,
        // and the test expects two parts. The text also ends in a space, which is why the checks
        // below compare against the trimmed text.
        String text = "A long message that the phone has to send in two parts, ".repeat(3);
        type(dialog, R.id.messageEdit, text);
        dialog.findViewById(R.id.sendMsgButton).performClick();

        assertEquals("+15551230002", lastSent().getDestinationAddress());
        assertEquals(2, lastSent().getParts().size());
        // The joined parts equal the trimmed text, so the message is trimmed before sending and
        // split without losing characters.
        assertEquals(text.trim(), String.join("", lastSent().getParts()));
        assertEquals("+15551230002", sentBoxAddress(text.trim()));
        // The list learns of a sent message a second later, once it is stored, so time advances
        // before the row is read; the row then shows the contact's name rather than the number.
        idleOneSecond();
        ListView list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob Jones", text(row(list, 0), R.id.msgFromTextview));
    }

    @Test
    public void composeRefusesAnEmptyNumberOrText() throws Exception {
        SMSActivity activity = launchList();
        activity.findViewById(R.id.composeMsgButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clears earlier sends so the final null check sees only this dialog's attempts.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        type(dialog, R.id.messageEdit, "Hello");
        dialog.findViewById(R.id.sendMsgButton).performClick();
        assertEquals("Please enter number to send message", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.contactNumberEdit, "5551234");
        // Spaces alone count as no message, as the toast below shows.
        type(dialog, R.id.messageEdit, "  ");
        dialog.findViewById(R.id.sendMsgButton).performClick();
        assertEquals("Please enter message to send", ShadowToast.getTextOfLatestToast());
        assertEquals(null, lastSent());
    }

    @Test
    public void quickReplyGoesToTheRowsFullNumber() throws Exception {
        // A long international number, checked whole both in the send call and in the sent box.
        Phone.addSms(1, "+447911123456789", 1000L, 1, "Your parcel arrives today");
        ListView list = list(launchList());
        // The row as the list first bound it.
        list.getChildAt(0).findViewById(R.id.quickSendMsgButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.messageEdit, "Thanks");
        dialog.findViewById(R.id.sendMsgButton).performClick();
        assertEquals("+447911123456789", lastSent().getDestinationAddress());
        assertEquals("+447911123456789", sentBoxAddress("Thanks"));
    }

    @Test
    public void quickReplyFromASearchResultGoesToItsFullNumber() throws Exception {
        Phone.addSms(1, "+447911123456789", 1000L, 1, "Your parcel arrives today");
        // Newer messages fill the screen, so the parcel's row is first bound in the results.
        for (int i = 0; i < 20; i++) {
            Phone.addSms(1, "+15550001111", 2000L + i, 1, "Filler");
        }
        SMSActivity activity = launchList();
        activity.findViewById(R.id.searchButton).performClick();
        search(activity, "parcel", false);
        ListView list = list(activity);
        // Runs pending main-looper work so the result rows are laid out before the first child is
        // read.
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).findViewById(R.id.quickSendMsgButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.messageEdit, "Thanks");
        dialog.findViewById(R.id.sendMsgButton).performClick();
        assertEquals("+447911123456789", lastSent().getDestinationAddress());
    }
}
