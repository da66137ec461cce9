/*
 * Opens the details screen for a row of the message list and exercises its header, reply box,
 * whole-thread loading and the popup menu of each row: copy, info, forward and delete. Alice's
 * three messages, dated 1000, 2000 and 3000, sort newest first. List row 0 is therefore her
 * "Third", and once loaded the thread rows run Third, Second, First. The popup menu is reached
 * through the window manager's newest window, and provider rows are counted directly to see what a
 * delete really removed.
 */
package com.obbenex.smspro;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbenex.smspro.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the message details screen, opened from the list. */
public class DetailsTest extends PhoneTestBase {

    private static final String ALICE = "+15551230001";
    /**
     * Set by addAlice from Phone.addContact; it is used both as the photo's raw_contact_id and as
     * the id of the picked contact.
     */
    private long aliceContact;
    /**
     * The provider id of "Third", which the delete test expects to be gone and to be returned in
     * the result.
     */
    private long newestId;
    /**
     * The screen that open last produced; thread() and menu() read from it.
     */
    private MessageDetailsActivity details;

    /** Alice has three messages; the screen opens on the newest, the list's first row. */
    private MessageDetailsActivity openAlicesNewest() throws Exception {
        addAlice();
        return open(0);
    }

    private void addAlice() {
        aliceContact = Phone.addContact("Alice Smith", ALICE);
        Phone.addSms(1, ALICE, 1000L, 1, "First");
        // Type 2 marks "Second" as sent, which the info dialog later shows as "Sent".
        Phone.addSms(2, ALICE, 2000L, 1, "Second");
        newestId = Phone.addSms(1, ALICE, 3000L, 1, "Third");
    }

    private MessageDetailsActivity open(int position) throws Exception {
        details = openDetails(launchList(), position);
        return details;
    }

    private ListView thread() {
        return details.findViewById(R.id.msgThreadListView);
    }

    private void loadThread() throws Exception {
        details.findViewById(R.id.threadViewBtn).performClick();
        // What the list shows stays as it knows it until the loaded thread replaces it.
        assertEquals(thread().getCount(), thread().getAdapter().getCount());
        // Waits for the progress bar to hide, which marks the thread as loaded.
        idleUntil(() -> details.findViewById(R.id.msgDetailsProgressBar).getVisibility() == View.GONE);
    }

    /** Opens the menu of the thread's row at position and taps the item. */
    private void menu(int position, int item) {
        ShadowLooper.idleMainLooper();
        // The row's delete button opens a menu rather than deleting, so the item is then tapped in
        // the newest window.
        thread().getChildAt(position).findViewById(R.id.deleteMsgBtn).performClick();
        WindowManager windowManager = (WindowManager) details.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        windows.get(windows.size() - 1).findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int count(String selection) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, selection, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void theHeaderShowsTheContactsNameAndPhotoElseTheNumber() throws Exception {
        // The stranger's message at 500 is the oldest, which puts it at list row 3, after Alice's
        // three.
        Phone.addSms(1, "+15550009999", 500L, 1, "From a stranger");
        addAlice();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put("raw_contact_id", aliceContact);
        photo.put("mimetype", "vnd.android.cursor.item/photo");
        // data15 is the Photo.PHOTO column, here holding a 10-pixel-wide PNG for Alice's raw
        // contact.
        photo.put("data15", png.toByteArray());
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), photo);

        MessageDetailsActivity alice = open(0);
        assertEquals("Alice Smith", ((TextView) alice.findViewById(R.id.msgFromTextview)).getText().toString());
        assertEquals(10, width(alice.findViewById(R.id.imgViewUser)));
        MessageDetailsActivity stranger = open(3);
        assertEquals("+15550009999", ((TextView) stranger.findViewById(R.id.msgFromTextview)).getText().toString());
        // The stranger has no contact, so the header shows the raw number and a picture other than
        // the 10-wide contact photo.
        assertEquals(96, width(stranger.findViewById(R.id.imgViewUser)));
    }

    @Test
    public void replySendsTheTypedTextToTheAddress() throws Exception {
        openAlicesNewest();
        EditText messageEdit = details.findViewById(R.id.messageEdit);
        details.findViewById(R.id.sendMsgButton).performClick();
        // An empty box sends nothing and shows a toast; a sent reply then clears the box.
        assertEquals("Please enter text to send message", ShadowToast.getTextOfLatestToast());
        messageEdit.setText("On my way");
        details.findViewById(R.id.sendMsgButton).performClick();
        assertEquals(ALICE, lastSent().getDestinationAddress());
        assertEquals(Arrays.asList("On my way"), lastSent().getParts());
        assertEquals("", messageEdit.getText().toString());
    }

    @Test
    public void theThreadButtonLoadsTheWholeThreadNewestFirst() throws Exception {
        Phone.addSms(1, "+15550009999", 2500L, 1, "Another thread");
        openAlicesNewest();
        // Before loading, the thread list holds only the opened message; afterwards it holds
        // Alice's three but not the other number's message.
        assertEquals(1, thread().getAdapter().getCount());
        loadThread();
        assertEquals(3, thread().getAdapter().getCount());
        assertEquals("Third", text(row(thread(), 0), R.id.msgContentTextview));
        assertEquals("Second", text(row(thread(), 1), R.id.msgContentTextview));
        assertEquals("First", text(row(thread(), 2), R.id.msgContentTextview));
        assertEquals(View.GONE, details.findViewById(R.id.threadViewBtn).getVisibility());
    }

    @Test
    public void copyAndInfoActOnTheirRow() throws Exception {
        openAlicesNewest();
        loadThread();
        // Row 1 of the loaded thread is "Second", so copy puts that text on the clipboard.
        menu(1, R.id.copyMsg);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.msg_copied), ShadowToast.getTextOfLatestToast());
        menu(1, R.id.msgDetails);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        Utility utility = new Utility();
        // The info text follows the row's stored values. Date 2000 and type 2 give the date line
        // and "Sent", its read, seen and status values give "Read", "Not seen" and "None", and the
        // received line is formatted from 0 millis.
        assertEquals("Date : " + utility.getDateWithDay(2000L) + "\n"
                + "Received : " + utility.getDateWithDay(0L) + "\n"
                + "Type : Sent\nNumber : " + ALICE + "\nName : Alice Smith\n"
                + "Read Status : Read\nSeen Status : Not seen\nStatus : None\n", info);
    }

    @Test
    public void forwardSendsTheChosenRowToEveryNumberOfThePickedContact() throws Exception {
        openAlicesNewest();
        loadThread();
        menu(1, R.id.forwardMsg);
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Picking Alice sends the chosen row's text, "Second", as one part to her number.
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + aliceContact)));
        assertEquals(ALICE, lastSent().getDestinationAddress());
        assertEquals(Arrays.asList("Second"), lastSent().getParts());

        ContentValues nameOnly = new ContentValues();
        nameOnly.putNull("account_type");
        // A raw contact with no phone data; picking it must raise the no-number toast.
        Uri raw = app.getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts"), nameOnly);
        menu(1, R.id.forwardMsg);
        pick = shadowOf(details).getNextStartedActivityForResult();
        shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + raw.getLastPathSegment())));
        assertEquals(app.getString(R.string.no_number_found_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheRowAndBackReturnsItsId() throws Exception {
        openAlicesNewest();
        menu(0, R.id.msgDelete);
        // confirm() answers the delete dialog, after which the row is gone from both the provider
        // and the thread list.
        confirm();
        assertEquals(0, count("_id = " + newestId));
        assertEquals(0, thread().getAdapter().getCount());
        details.onBackPressed();
        // Back returns result code 2000, with the deleted ids as strings under "deletedlist".
        assertEquals(2000, shadowOf(details).getResultCode());
        assertEquals(Arrays.asList(String.valueOf(newestId)),
                shadowOf(details).getResultIntent().getStringArrayListExtra("deletedlist"));
    }

    @Test
    public void deleteNeedsTheDefaultApp() throws Exception {
        // No default SMS app at all, as on a tablet: both screens still open.
        setDefaultSmsApp(null);
        openAlicesNewest();
        menu(0, R.id.msgDelete);
        // Without being the default app, the screen refuses to delete, and all three messages
        // remain.
        assertEquals(app.getString(R.string.not_default_app_to_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(null));
    }
}
