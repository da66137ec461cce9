package com.obbenex.smspro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbenex.smspro.stubs.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone as the tests find it: the stand-ins in place, permissions granted, this app the default. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {

    protected static final String OTHER_SMS_APP = "com.android.messaging";
    protected Application app;
    protected ActivityController<SMSActivity> controller;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app.getPackageName());
    }

    protected void setDefaultSmsApp(String packageName) {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(packageName);
    }

    /** Runs the main looper until the condition holds, letting worker threads post to it. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", Phone.idleUntil(condition));
    }

    /** Runs what the app posted a second ahead. */
    protected static void idleOneSecond() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Launches the list screen and waits for it to load. */
    protected SMSActivity launchList() throws InterruptedException {
        controller = Robolectric.buildActivity(SMSActivity.class).setup();
        final SMSActivity activity = controller.get();
        idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    protected static ListView list(SMSActivity activity) {
        return activity.findViewById(R.id.SMSList);
    }

    /** Binds the row at position and returns it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the list's row at position and opens the details screen that it asks for. */
    protected static MessageDetailsActivity openDetails(SMSActivity activity, int position) {
        ListView list = list(activity);
        list.performItemClick(row(list, position), position, position);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MessageDetailsActivity.class, intent).setup().get();
    }

    /** Taps the latest dialog's positive button. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static ShadowSmsManager.TextMultipartParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** Searches for query, from the search button or with Enter, and waits for the results. */
    protected static void search(SMSActivity activity, String query, boolean withEnter) throws Exception {
        activity.searchCustomAdapter = null;
        EditText searchEdit = activity.findViewById(R.id.searchEdit);
        searchEdit.setText(query);
        if (withEnter) {
            searchEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            activity.findViewById(R.id.beginSearchButton).performClick();
        }
        idleUntil(() -> activity.searchCustomAdapter != null
                && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
