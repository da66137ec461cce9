package com.obbenex.smspro;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbenex.smspro.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 5 to 8, 10 and 11: the conversation list and what its rows and buttons do. */
public class ListTest extends PhoneTestBase {

    private static final String ALICE = "+15551230001";
    /**
     * Sixteen characters long, so the row shows it cut, as asserted in
     * rowsShowNameOrCutNumberTextAndWeight.
     */
    private static final String LONG_NUMBER = "+447911123456789";

    /**
     * Provider ids of the two seeded messages, set by launchWithTwoMessages and used to check
     * which message a tap or a result refers to.
     */
    private long aliceId, unknownId;

    /** Alice's read message, then a newer unread one from a long unknown number. */
    private SMSActivity launchWithTwoMessages() throws InterruptedException {
        Phone.addContact("Alice Smith", ALICE);
        aliceId = Phone.addSms(1, ALICE, 1000L, 1, "Lunch tomorrow?");
        // The later date (2000 against 1000) puts this message at row 0, and read flag 0 makes it
        // the unread one.
        unknownId = Phone.addSms(1, LONG_NUMBER, 2000L, 0, "Your parcel arrives today");
        return launchList();
    }

    private int countInProvider() {
        // Queries the whole SMS table, not the adapter, so deletions are checked where they are
        // stored, independent of what the list shows.
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void rowsShowNameOrCutNumberTextAndWeight() throws Exception {
        ListView list = list(launchWithTwoMessages());
        assertEquals(2, list.getAdapter().getCount());
        View unknown = row(list, 0);
        // The 16-character number becomes its first 13 characters plus "...", because no contact
        // matches it.
        assertEquals("+447911123456...", text(unknown, R.id.msgFromTextview));
        assertEquals("Your parcel arrives today", text(unknown, R.id.msgContentTextview));
        // Row 0 is the unread message, so its text is bold, while Alice's read message at row 1
        // keeps the default typeface.
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) unknown.findViewById(R.id.msgContentTextview)).getTypeface());
        View alice = row(list, 1);
        assertEquals("Alice Smith", text(alice, R.id.msgFromTextview));
        assertEquals(Typeface.DEFAULT, ((TextView) alice.findViewById(R.id.msgContentTextview)).getTypeface());
        // The date text is compared with Utility.getDate on the same timestamp, so the test does
        // not depend on the format or time zone.
        assertEquals(new Utility().getDate(1000L), text(alice, R.id.msgDateTextview));
    }

    @Test
    public void noMessageShowsTheEmptyText() throws Exception {
        SMSActivity activity = launchList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noconversationText).getVisibility());
    }

    @Test
    public void deleteOneRowAfterConfirming() throws Exception {
        ListView list = list(launchWithTwoMessages());
        row(list, 0).findViewById(R.id.deleteMsgBtn).performClick();
        // Deleting waits for the confirmation dialog, and confirm() taps its positive button and
        // runs the main looper. Removing row 0 removes the unknown sender and leaves Alice at the
        // top.
        confirm();
        assertEquals(1, countInProvider());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alice Smith", text(row(list, 0), R.id.msgFromTextview));
    }

    @Test
    public void deleteOneRowNeedsTheDefaultApp() throws Exception {
        ListView list = list(launchWithTwoMessages());
        // Changed after launch, so the delete button itself must check the default app, and
        // nothing leaves the provider (still 2).
        setDefaultSmsApp(OTHER_SMS_APP);
        row(list, 0).findViewById(R.id.deleteMsgBtn).performClick();
        assertEquals(app.getString(R.string.not_default_app_to_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(2, countInProvider());
    }

    /** A long press starts selection, and its release selects the pressed row. */
    private static void longPress(ListView list, int position) {
        View view = row(list, position);
        // The long-press listener only turns selection mode on, and the item click that follows
        // selects the row, as a release would.
        list.getOnItemLongClickListener().onItemLongClick(list, view, position, position);
        list.performItemClick(view, position, position);
    }

    @Test
    public void multiDeleteSelectsCountsAndDeletes() throws Exception {
        SMSActivity activity = launchWithTwoMessages();
        // Added after the list has loaded, so the list still shows two rows. After both rows are
        // deleted, the provider keeps this one message (3 − 2 = 1) while the adapter is empty, so
        // only the shown rows' messages are deleted and the list drops them without rereading the
        // provider.
        Phone.addSms(1, ALICE, 500L, 1, "Older");
        ListView list = list(activity);
        longPress(list, 0);
        assertEquals("Multi message delete mode enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteMsgButton).getVisibility());
        list.performItemClick(row(list, 1), 1, 1);
        // Rows 0 and 1 are selected, so the counter reads "(2)".
        assertEquals("(2)", ((TextView) activity.findViewById(R.id.deleteCount)).getText().toString());
        activity.findViewById(R.id.deleteMsgButton).performClick();
        confirm();
        assertEquals(1, countInProvider());
        assertEquals(0, list.getAdapter().getCount());
        // A static field, so its value outlives the activity; the test asserts it is reset to
        // false after a delete.
        assertFalse(SMSActivity.isSelectionModeEnabled);
        assertEquals(View.GONE, activity.findViewById(R.id.deleteMsgButton).getVisibility());
    }

    @Test
    public void multiDeleteWithNothingSelectedAndBack() throws Exception {
        SMSActivity activity = launchWithTwoMessages();
        ListView list = list(activity);
        longPress(list, 0);
        // Tapping the row that the long press selected deselects it again, and with nothing
        // selected the counter is empty rather than "(0)".
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("", ((TextView) activity.findViewById(R.id.deleteCount)).getText().toString());
        activity.findViewById(R.id.deleteMsgButton).performClick();
        assertEquals("Please select messages to delete", ShadowToast.getTextOfLatestToast());
        // The first back only leaves selection mode and brings the compose button back; the
        // activity does not finish.
        activity.onBackPressed();
        assertFalse(SMSActivity.isSelectionModeEnabled);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.composeMsgButton).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void searchByTextAndByNumberThenBackResets() throws Exception {
        SMSActivity activity = launchWithTwoMessages();
        ListView list = list(activity);
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchLayout).getVisibility());
        // "LUNCH" matches "Lunch tomorrow?", so text search ignores case.
        search(activity, "LUNCH", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Alice Smith", text(row(list, 0), R.id.msgFromTextview));
        // "4479" is part of the long number, so number search matches substrings; this time the
        // search is started with Enter.
        search(activity, "4479", true);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Your parcel arrives today", text(row(list, 0), R.id.msgContentTextview));
        activity.onBackPressed();
        // After two searches, the first back leaves an empty list and the second closes the bar
        // and brings back both rows.
        assertEquals(0, list.getAdapter().getCount());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.searchLayout).getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        // Closed with a result, then the search bar opened again over the full list: a tap
        // opens no earlier result.
        activity.findViewById(R.id.searchButton).performClick();
        search(activity, "LUNCH", false);
        activity.findViewById(R.id.closeSearchButton).performClick();
        activity.findViewById(R.id.searchButton).performClick();
        list.performItemClick(row(list, 0), 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // Row 0 of the full list is the unknown sender, so the only tap accepted is one that
        // starts nothing or opens that message.
        assertTrue(opened == null
                || ((MessageInfoBean) opened.intent.getSerializableExtra("messageInfoBean")).getId() == unknownId);
    }

    @Test
    public void searchRefusesAnEmptyQueryAndReportsNoResult() throws Exception {
        SMSActivity activity = launchWithTwoMessages();
        activity.findViewById(R.id.searchButton).performClick();
        // An empty search field is refused with a toast before any search runs.
        activity.findViewById(R.id.beginSearchButton).performClick();
        assertEquals("Please enter message text or contact number begin to search", ShadowToast.getTextOfLatestToast());
        search(activity, "nothing like this", false);
        assertEquals("No search result found", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.closeSearchButton).performClick();
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void openingAMessageMarksItReadAndDeletedIdsLeaveTheList() throws Exception {
        SMSActivity activity = launchWithTwoMessages();
        ListView list = list(activity);
        // Row 0 is the unread message, and the tap sets its read column to 1 in the provider
        // before the details screen starts.
        list.performItemClick(row(list, 0), 0, 0);
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/" + unknownId), null, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex("read")));
        c.close();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MessageDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
        MessageInfoBean bean = (MessageInfoBean) started.intent.getSerializableExtra("messageInfoBean");
        assertEquals(unknownId, bean.getId());
        ArrayList<String> deleted = new ArrayList<>();
        deleted.add(String.valueOf(aliceId));
        // The details screen reports deletions as a list of id strings under "deletedlist";
        // sending Alice's id with result code 2000 drops her row and leaves only the unknown
        // sender.
        shadowOf(activity).receiveResult(started.intent, 2000, new Intent().putStringArrayListExtra("deletedlist", deleted));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Your parcel arrives today", text(row(list, 0), R.id.msgContentTextview));
    }

    @Test
    public void theBannerAsksToBecomeTheDefaultApp() throws Exception {
        // Set before launch, so the banner shows from the start.
        setDefaultSmsApp(OTHER_SMS_APP);
        SMSActivity activity = launchList();
        View banner = activity.findViewById(R.id.msgNotDefaultError);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        confirm();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals(app.getPackageName(), request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        setDefaultSmsApp(app.getPackageName());
        // Pausing and resuming makes the activity check the default app again, hiding the banner
        // once this app is the default and showing it again when another app is.
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
        setDefaultSmsApp(OTHER_SMS_APP);
        controller.pause().resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void theStoreButtonOpensTheStorePage() throws Exception {
        SMSActivity activity = launchList();
        activity.findViewById(R.id.playStoreButton).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("https://play.google.com/store/apps/developer"));
        // With checkActivities on, Robolectric starts only intents that an installed activity
        // resolves, so the second click finds no store app, shows the toast and starts nothing.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.playStoreButton).performClick();
        assertEquals("Play store app not found.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
