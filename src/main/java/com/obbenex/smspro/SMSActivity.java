/*
 * Shows the device's stored SMS messages in one list and lets the user search them, compose,
 * reply, delete, mark as read, open a message, and set a contact's photo from a row. onCreate
 * checks permissions. refreshSmsInbox then reads the SMS provider on a worker thread and passes
 * control back to the UI thread through a Handler, where CustomAdapter draws
 * smsMessageInfoBeanArrayList; a search fills searchMessageInfoBeanArrayList the same way for
 * SearchCustomAdapter. Shared state includes the static selection flag with selectedMsgIDs, the
 * search flag, and the caches contactNumbersMap and bitmapHashMap. Results from the contact
 * picker, message details, image picker and crop screens return through onActivityResult by
 * request code, and updateList and updateListAfterMsgSent add new messages to the top one second
 * after they are called.
 */
package com.obbenex.smspro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Both adapters are inner classes that read the activity's lists, caches and flags directly. They
 * share that state with the activity rather than holding copies, so any change made here shows up
 * in their rows on the next redraw.
 */
@SuppressLint("NewApi")
public class SMSActivity extends Activity implements OnItemClickListener {

    private ListView smsListView;
    /**
     * Built once in onCreate and attached by refreshSmsInbox's handler. It is reattached whenever
     * search closes, so it must keep reading the live smsMessageInfoBeanArrayList.
     */
    private CustomAdapter allMessagesCustomAdapter;
    /**
     * Replaced as a whole by refreshSmsInbox's worker thread, then edited in place by deletes,
     * read marks and the index-0 insertions of getNewMessageInfo and getSentMessageInfo.
     */
    private ArrayList<MessageInfoBean> smsMessageInfoBeanArrayList;
    /**
     * The main adapter keys this cache by address. The search adapter keys it by contact ID, and
     * the crop result by both.
     */
    private HashMap<String, Bitmap> bitmapHashMap;
    private ProgressBar progressBar;
    private Utility mUtility;
    private TextView deleteCount, noconversationText, msgNotDefaultError;
    /**
     * The same list object is handed to CustomAdapter. Adding or removing an ID here changes which
     * rows it highlights on the next notifyDataSetChanged.
     */
    public ArrayList<Long> selectedMsgIDs;
    /**
     * Static, so it is shared by every instance of the activity; onDestroy sets it back to false.
     */
    public static boolean isSelectionModeEnabled;
    /**
     * True while the search bar is open. While it is true, onItemClick indexes into
     * searchMessageInfoBeanArrayList instead of the full list, and long-press selection is
     * ignored.
     */
    public boolean isSearchEnabled;
    private RelativeLayout searchLayout, titleLayout;
    /**
     * Refreshed in every onResume. It gates the bulk delete button and the marking of messages as
     * read in onItemClick.
     */
    private boolean isDefaultSMSApp;
    private ImageButton beginSearchButton, composeMsgButton, deleteMsgButton,
            searchButton, closeSearchButton, playStoreButton;
    /**
     * contactNumberEdit is a field so that onActivityResult can write a picked contact's number
     * into it. Each compose or reply dialog reassigns it, so the dialog opened most recently
     * receives the pick.
     */
    private EditText searchEdit, contactNumberEdit;
    /**
     * Changed only on the UI thread, by performSearchAction's handler, onBackPressed,
     * cancelAndResetSearchViews and the search adapter's delete; SearchCustomAdapter reads it
     * directly.
     */
    private ArrayList<MessageInfoBean> searchMessageInfoBeanArrayList = new ArrayList<MessageInfoBean>();
    public SearchCustomAdapter searchCustomAdapter;
    private ProgressDialog deleteProgressDialog;
    /**
     * Request code for the contact picker started from the compose dialogs.
     */
    private int PICK_CONTACT_REQ_CODE = 205;
    private static final String TAG = "GalleryUtil";
    /**
     * Set in onStart and cleared in onDestroy; instance() hands it out.
     */
    private static SMSActivity inst;
    /**
     * Maps an SMS address to the label shown for it: the contact's display name when one is found,
     * otherwise the address itself. Entries are only added, never removed, so each address is
     * looked up at most once while this activity lives.
     */
    public HashMap<String, String> contactNumbersMap = new HashMap<String, String>();
    /**
     * Shares the value 100 with REQUEST_PERMISSIONS. Activity results and permission results
     * arrive through different callbacks, so the two codes never meet.
     */
    private static final int RESULT_SELECT_IMAGE = 100;
    private static final int REQUEST_PERMISSIONS = 100;
    String mCurrentPhotoPath;
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Latest bitmap returned by the crop activity; insertContact also reads it for its photo row.
     */
    Bitmap selectedCroppedBitmap;
    /**
     * imgSelectedContactID and imgSelectedNumber hold the contact ID and address of the row whose
     * picture was tapped. They are kept across the image-pick and crop round trips so the crop
     * result knows which contact to write and which cache keys to fill.
     */
    private String imgSelectedContactID;
    private String imgSelectedNumber;
    File photoFile = null;
    /**
     * Request code of the crop activity started by performCrop.
     */
    private final int RESULT_CROP = 400;
    private int getSMSCount = 5;

    /**
     * Default constructor
     */
    public SMSActivity() {

    }

    /**
     * Returns the activity from its onStart until its onDestroy, and null before the first onStart
     * or after onDestroy.
     */
    public static SMSActivity instance() {
        return inst;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, not only on creation, so the activity becomes the instance again
        // each time it returns to the foreground.
        inst = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        // Created before the adapter, because CustomAdapter keeps a reference to this exact list.
        selectedMsgIDs = new ArrayList<Long>();

        smsListView = (ListView) findViewById(R.id.SMSList);
        composeMsgButton = (ImageButton) findViewById(R.id.composeMsgButton);
        deleteMsgButton = (ImageButton) findViewById(R.id.deleteMsgButton);
        searchButton = (ImageButton) findViewById(R.id.searchButton);
        closeSearchButton = (ImageButton) findViewById(R.id.closeSearchButton);
        beginSearchButton = (ImageButton) findViewById(R.id.beginSearchButton);
        playStoreButton = (ImageButton) findViewById(R.id.playStoreButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        msgNotDefaultError = (TextView) findViewById(R.id.msgNotDefaultError);
        deleteCount = (TextView) findViewById(R.id.deleteCount);
        searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
        titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        searchEdit = (EditText) findViewById(R.id.searchEdit);
        noconversationText = (TextView) findViewById(R.id.noconversationText);
        // Constructing CustomAdapter also creates bitmapHashMap, so the image cache exists from
        // here on. The adapter is not attached to the list yet; refreshSmsInbox's handler attaches
        // it once the data is loaded.
        allMessagesCustomAdapter = new CustomAdapter(SMSActivity.this,
                selectedMsgIDs);
        // One listener serves both adapters. onItemClick checks isSearchEnabled to know which list
        // the tapped position refers to.
        smsListView.setOnItemClickListener(SMSActivity.this);
        mUtility = new Utility(SMSActivity.this);

        boolean hasPermissions = false;

        // All three permissions must already be granted before the inbox loads. If any one is
        // missing, all three are requested with REQUEST_PERMISSIONS and loading waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The flag is set only when all three checks pass; a single missing permission leaves
            // it false.
            hasPermissions = true;
        }

        if (!hasPermissions) {
            ActivityCompat.requestPermissions(SMSActivity.this, new String[] {
                    Manifest.permission.READ_SMS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS }, REQUEST_PERMISSIONS);
        } else {
            try {
                // This only starts the worker thread. An exception thrown while starting it is
                // logged, and the list stays empty.
                refreshSmsInbox();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each tap builds a fresh compose dialog. Because it is not cancelable, back and outside
        // touches do not close it; only its close button or a valid send dismisses it.
        composeMsgButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog composeMsgDialog = new Dialog(SMSActivity.this);
                composeMsgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                composeMsgDialog.setCancelable(false);
                composeMsgDialog.setContentView(R.layout.compose_sms);

                ImageButton closeMsgBoxBtn = (ImageButton) composeMsgDialog
                        .findViewById(R.id.closeMsgBoxBtn);
                ImageButton contactPickBtn = (ImageButton) composeMsgDialog
                        .findViewById(R.id.contactPickBtn);
                ImageButton sendMsgButton = (ImageButton) composeMsgDialog
                        .findViewById(R.id.sendMsgButton);
                // Stored in the field rather than a local, so the contact picker's result can
                // reach this dialog's number box.
                contactNumberEdit = (EditText) composeMsgDialog
                        .findViewById(R.id.contactNumberEdit);
                final EditText messageEdit = (EditText) composeMsgDialog
                        .findViewById(R.id.messageEdit);

                closeMsgBoxBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        composeMsgDialog.dismiss();
                    }
                });

                contactPickBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        // The picked contact comes back in onActivityResult under
                        // PICK_CONTACT_REQ_CODE, which fills contactNumberEdit.
                        startActivityForResult(intent, PICK_CONTACT_REQ_CODE);
                    }
                });

                sendMsgButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Both inputs are trimmed, so text made only of spaces counts as empty and
                        // is rejected below.
                        String number = contactNumberEdit.getText().toString()
                                .trim();
                        String message = messageEdit.getText().toString()
                                .trim();
                        // The keyboard is hidden before validation, so it also closes when a toast
                        // reports missing input.
                        hideSoftKeyBoard(contactNumberEdit);

                        // The number is checked before the message, so with both empty only the
                        // number prompt is shown.
                        if (number.equals("")) {
                            mUtility.showToast("Please enter number to send message");
                        } else if (message.equals("")) {
                            mUtility.showToast("Please enter message to send");
                        } else {
                            // The dialog is dismissed before sending, so a send that then fails
                            // leaves nothing to retry from.
                            composeMsgDialog.dismiss();
                            mUtility.showToast("Sending message");
                            mUtility.sendSMS(number, message);

                            if (mUtility.isDefaultSMSApp()) {
                                try {
                                    ContentValues my_values = new ContentValues();
                                    my_values.put("body", message);
                                    my_values.put("address", number);
                                    getContentResolver().insert(
                                            Uri.parse("content://sms/sent"),
                                            my_values);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

                composeMsgDialog.show();
            }
        });

        msgNotDefaultError.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the not-default banner explains what becomes available and offers to
                // switch.
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(
                        SMSActivity.this);
                mBuilder.setTitle(getString(R.string.app_name));
                mBuilder.setMessage("Set SMS Message app as your default message app to enable following features:\n\n-Delete SMS Messages\n-View drafts\n-Mark message as read");

                mBuilder.setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Asks the system to make this package the default SMS app. The
                                // outcome is picked up by the next onResume, which reads the
                                // default package again.
                                Intent intent = new Intent(
                                        Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                        getPackageName());
                                startActivity(intent);
                            }
                        });

                mBuilder.setNegativeButton("Later",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        });

                mBuilder.show();
            }
        });

        // A long press enters multi-select delete mode, but only from the plain list. It does
        // nothing while search is open or when the mode is already on.
        smsListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {

                        if (!isSearchEnabled && !isSelectionModeEnabled) {
                            isSelectionModeEnabled = true;
                            // Compose, search and store buttons are hidden and the delete button
                            // is shown; clearAndUpdateListAfterDelete restores them.
                            composeMsgButton.setVisibility(View.GONE);
                            searchButton.setVisibility(View.GONE);
                            playStoreButton.setVisibility(View.GONE);
                            deleteMsgButton.setVisibility(View.VISIBLE);
                            mUtility.showToast("Multi message delete mode enabled");
                        }
                        // Returns false, so the long press is not reported as consumed.
                        return false;
                    }
                });

        deleteMsgButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored outside selection mode. The default-app check uses the
                // isDefaultSMSApp field refreshed in onResume, not a fresh query.
                if (isSelectionModeEnabled) {
                    if (!isDefaultSMSApp) {
                        mUtility.showToast(SMSActivity.this.getResources()
                                .getString(R.string.not_default_app_to_delete));
                    } else {
                        // With nothing selected, only a toast is shown and selection mode stays
                        // on.
                        if (selectedMsgIDs.size() > 0) {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(
                                    SMSActivity.this);
                            aBuilder.setTitle("Confirm delete");
                            aBuilder.setMessage("Do you wish to delete selected message");
                            aBuilder.setCancelable(false);

                            aBuilder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                        }
                                    });

                            aBuilder.setPositiveButton("Delete",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            deleteProgressDialog = ProgressDialog
                                                    .show(SMSActivity.this, "",
                                                            "deleting...");

                                            // For each selected ID, the message is deleted through
                                            // Utility and the first bean with that ID is removed
                                            // from the full list. The break stops the inner scan
                                            // right after the removal, so j never indexes past the
                                            // shortened list. Example: selecting IDs 7 and 9
                                            // deletes both and drops two rows.
                                            for (int i = 0; i < selectedMsgIDs
                                                    .size(); i++) {

                                                long delMsgID = selectedMsgIDs
                                                        .get(i);
                                                mUtility.deleteSMS(delMsgID);

                                                for (int j = 0; j < smsMessageInfoBeanArrayList
                                                        .size(); j++) {
                                                    if (delMsgID == smsMessageInfoBeanArrayList
                                                            .get(j).getId()) {
                                                        smsMessageInfoBeanArrayList
                                                                .remove(j);
                                                        System.out
                                                                .println("========= ID match ==========");
                                                        break;
                                                    }
                                                }
                                            }

                                            // Leaves selection mode, clears the IDs and the count
                                            // label, and redraws the list without the removed
                                            // rows.
                                            clearAndUpdateListAfterDelete();
                                            deleteProgressDialog.dismiss();
                                        }
                                    });

                            aBuilder.show();
                        } else {
                            mUtility.showToast("Please select messages to delete");
                        }
                    }
                }
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening search only swaps the title bar for the search bar. The full list stays
                // attached until a search actually runs.
                isSearchEnabled = true;
                searchLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                searchEdit.requestFocus();
                // make softkeybord visible
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        playStoreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens an external store page. An exception from startActivity only produces a
                // toast.
                try {
                    // * We will open play store with this URL.
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")));
                } catch (Exception e) {
                    e.printStackTrace();
                    mUtility.showToast("Play store app not found.");
                }

            }
        });

        closeSearchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing search clears the text and results and puts back the full-list adapter.
                cancelAndResetSearchViews();
            }
        });

        beginSearchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                beginSearch();
            }
        });

        // Keyboard Enter starts a search, just as the begin-search button does.
        searchEdit.setOnKeyListener(onSoftKeyboardDonePress);
    }

    /**
     * Looks up contacts whose number matches phoneNumber through PhoneLookup and returns a contact
     * ID as a string. It returns null for a null or empty number or when nothing matches. Every
     * row is read and each one overwrites contactId, so when several contacts match, the last
     * row's ID is returned.
     */
    public String contactIdByPhoneNumber(Context ctx, String phoneNumber) {
        System.out.println(">>>>>>>>>>>>>> phoneNumber " + phoneNumber);
        String contactId = null;
        if (phoneNumber != null && phoneNumber.length() > 0) {
            ContentResolver contentResolver = ctx.getContentResolver();
            // Uri.encode keeps characters such as '+' or '#' in the number from being read as URI
            // syntax.
            Uri uri = Uri.withAppendedPath(
                    PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
            String[] projection = new String[]{PhoneLookup._ID};
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contactId = cursor.getString(
                            cursor.getColumnIndexOrThrow(PhoneLookup._ID));
                }
                cursor.close();
            }
        }
        System.out.println(">>>>>>>>>>>>>> contactId " + contactId);
        return contactId;
    }

    public void addContactImage(String id, Bitmap mBitmap) {
        // Adds a new Photo data row to the first raw contact of contact id, storing the bitmap as
        // JPEG via toByteArray. If the contact has no raw contact, nothing is written.
        Cursor rawContactsCursor = getContentResolver().query(RawContacts.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Organization.CONTACT_ID + "=?",
                new String[]{id}, null);

        if (rawContactsCursor.moveToFirst()){
            // Data._ID and RawContacts._ID name the same "_id" column, so this reads the raw
            // contact's own ID.
            int rawContactId = rawContactsCursor.getInt(rawContactsCursor.getColumnIndex(Data._ID));


            if (rawContactId > -1){

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValue(Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, toByteArray(mBitmap))
                        .build());

                try
                {
                    // Batch failures are only logged; the caller is not told whether the photo was
                    // stored.
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                }
                catch (RemoteException e)
                {

                    e.printStackTrace();
                }
                catch (OperationApplicationException e)
                {
                    e.printStackTrace();
                }
            }
        }
        rawContactsCursor.close();
    }

    public void updateContactImage(String id, Bitmap mBitmap){

        // id is concatenated into the where clause unquoted, so it must be a numeric raw contact
        // ID, as the crop handler passes.
        String where = android.provider.ContactsContract.Data.RAW_CONTACT_ID + " = " +
                id + " AND " + android.provider.ContactsContract.Data.MIMETYPE + " =='" +
                android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        // Stays -1 if the raw contact has no Photo row; the update's selection then names _id -1.
        int photoRow = -1;
        Cursor cursor = getContentResolver().query(
                android.provider.ContactsContract.Data.CONTENT_URI, null, where, null, null);
        int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
        if (cursor.moveToFirst()) {
            photoRow = cursor.getInt(idIdx);
        }
        cursor.close();

        ArrayList<ContentProviderOperation> ops =new ArrayList<ContentProviderOperation>();
        // Updates that one row with the new JPEG bytes and marks it super-primary, which makes it
        // the contact's preferred photo.
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data._ID + " = ?",
                        new String[]{Integer.toString(photoRow)})
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, toByteArray(mBitmap))
                .build());

        try
        {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (RemoteException e)
        {

            e.printStackTrace();
        }
        catch (OperationApplicationException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when PhoneLookup finds a contact for number and that contact's PHOTO_ID is
     * neither null nor empty. Only the first matching row is read; when no row matches, id stays
     * empty and the result is false.
     */
    public static boolean hasContactPhoto(Context context, String number) {

        String photoId = "";
        String id = "";

        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { PhoneLookup._ID, PhoneLookup.PHOTO_ID }, null, null, null);

        if (cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
            photoId = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_ID));
        }

        cursor.close();

        return !(id.equals("") || photoId == null || photoId.equals(""));
    }

    public byte[] toByteArray(Bitmap bitmap)
    {
        // Encodes the bitmap as JPEG at quality 80 into memory. Both contact-photo writers,
        // addContactImage and updateContactImage, store this encoding.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return  baos.toByteArray();
    }

    /**
     * Leaving search puts the full-list adapter back, and its data was kept unchanged while search
     * was open. The results are dropped, so a later search bar starts with none.
     */
    private void cancelAndResetSearchViews() {
        isSearchEnabled = false;
        searchEdit.getText().clear();
        searchMessageInfoBeanArrayList.clear();
        hideSoftKeyBoard(searchEdit);
        searchLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        smsListView.setAdapter(allMessagesCustomAdapter);
    }

    private boolean beginSearch() {
        // The text is trimmed and lower-cased before use; for example, "  Bill " becomes "bill".
        String searchStr = searchEdit.getText().toString().trim()
                .toLowerCase();
        hideSoftKeyBoard(searchEdit);

        // Empty text only shows a toast; the current list and adapter stay as they are. Either way
        // the method returns false.
        if (searchStr.equals("")) {
            mUtility.showToast("Please enter message text or contact number begin to search");
        } else {
            // Detaching the adapter empties the list while the worker runs. The search handler
            // attaches a new SearchCustomAdapter when results arrive.
            smsListView.setAdapter(null);
            progressBar.setVisibility(View.VISIBLE);
            performSearchAction(searchStr);
        }

        return false;
    }

    private void clearAndUpdateListAfterDelete() {
        // Used both after a bulk delete and when back is pressed in selection mode, so it only
        // resets the UI and assumes nothing was deleted.
        isSelectionModeEnabled = false;
        deleteCount.setText("");
        selectedMsgIDs.clear();
        composeMsgButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        playStoreButton.setVisibility(View.VISIBLE);
        deleteMsgButton.setVisibility(View.GONE);
        allMessagesCustomAdapter.notifyDataSetChanged();
    }

    // FOR SOFT BACK BUTTON
    @Override
    public void onBackPressed() {
        // Back undoes one layer at a time: selection mode first, then the search text, then the
        // search bar, and only then the activity. Example: with search open and text typed, the
        // first back clears the text and results, the second closes the bar, the third finishes.
        // The delete count label is cleared on every press.
        deleteCount.setText("");

        if (isSelectionModeEnabled) {
            clearAndUpdateListAfterDelete();
        } else if (isSearchEnabled) {
            hideSoftKeyBoard(searchEdit);
            if (searchEdit.getText().toString().equals("")) {
                cancelAndResetSearchViews();
            } else {
                // Clearing keeps the search bar open but empties the results, so the list shows no
                // rows until a new search.
                searchEdit.getText().clear();
                searchMessageInfoBeanArrayList.clear();
                if (searchCustomAdapter != null)
                    searchCustomAdapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Four request codes are handled: the contact picker, MessageDetailsActivity (1000), the
        // image picker (RESULT_SELECT_IMAGE) and the crop activity (RESULT_CROP). Any other code
        // is ignored.
        if (requestCode == PICK_CONTACT_REQ_CODE) {
            // A compose or reply dialog must have set contactNumberEdit first; a cancelled pick
            // changes nothing.
            if (contactNumberEdit != null && resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c = getContentResolver().query(contactData, null, null,
                        null, null);

                if (c.moveToFirst()) {
                    String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // HAS_PHONE_NUMBER is read as a string and parsed, so 1 means the contact has
                    // a number and 0 leads to the toast below.
                    int num = Integer.parseInt(hasNumber);

                    // contact has at least one number
                    if (num == 1) {
                        Cursor numbers = getContentResolver()
                                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                + " = " + contactId, null, null);

                        // Each number overwrites the field, so a contact with two numbers ends up
                        // showing the second row's number. The text cursor is then moved to the
                        // end of what was written.
                        while (numbers.moveToNext()) {
                            String phoneNumber = numbers.getString(numbers
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            contactNumberEdit.setText(phoneNumber.trim());
                            int cursorIndex = contactNumberEdit.getText().toString().trim().length();
                            contactNumberEdit.setSelection(cursorIndex);
                        }
                        numbers.close();
                    } else {
                        mUtility.showToast("No contact number found. Please select a valid contact");
                    }
                }
                c.close();
            }
        } else if (requestCode == 1000 && resultCode == 2000) {
            // MessageDetailsActivity returns result 2000 with the IDs, as strings, of messages
            // deleted there, and the matching rows are removed from the full list. Example: "42"
            // parses to 42 and removes the first bean whose ID is 42.
            ArrayList<String> deletedArrayList = data
                    .getStringArrayListExtra("deletedlist");

            if (deletedArrayList != null && deletedArrayList.size() > 0) {
                deleteProgressDialog = ProgressDialog.show(SMSActivity.this,
                        "", "updating...");

                for (int i = 0; i < deletedArrayList.size(); i++) {
                    String delMsgID = deletedArrayList.get(i);

                    for (int j = 0; j < smsMessageInfoBeanArrayList.size(); j++) {
                        if (Long.valueOf(delMsgID) == smsMessageInfoBeanArrayList
                                .get(j).getId()) {
                            smsMessageInfoBeanArrayList.remove(j);
                            System.out
                                    .println("========= ID match ==========");
                            break;
                        }
                    }
                }

                allMessagesCustomAdapter.notifyDataSetChanged();
                deleteProgressDialog.dismiss();
            }
        } else
        if(requestCode == RESULT_SELECT_IMAGE && resultCode == 500 && data != null){
            try {
                String picturePath = data.getStringExtra("imagePath");

                mCurrentPhotoPath = picturePath;

                try {
                    performCrop(picturePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        } else if (requestCode == RESULT_CROP && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            // Because performCrop set return-data, the cropped bitmap arrives inline in the "data"
            // extra.
            selectedCroppedBitmap = extras.getParcelable("data");

            bitmapHashMap.put(imgSelectedContactID, selectedCroppedBitmap);
            // The list's rows look their pictures up by address.
            bitmapHashMap.put(imgSelectedNumber, selectedCroppedBitmap);
            // A contact's photo row is replaced when it has one, else one is added.
            if (hasContactPhoto(this, imgSelectedNumber)) {
                // A photo row belongs to a raw contact, so the contact's first raw contact is
                // looked up and its _id passed to updateContactImage.
                Cursor rawContactsCursor = getContentResolver().query(RawContacts.CONTENT_URI, null,
                        RawContacts.CONTACT_ID + "=?", new String[]{imgSelectedContactID}, null);
                if (rawContactsCursor.moveToFirst()) {
                    updateContactImage(rawContactsCursor.getString(rawContactsCursor.getColumnIndex(RawContacts._ID)), selectedCroppedBitmap);
                }
                rawContactsCursor.close();
            } else {
                addContactImage(imgSelectedContactID, selectedCroppedBitmap);
            }
            // Redrawing makes rows read the new picture from bitmapHashMap.
            allMessagesCustomAdapter.notifyDataSetChanged();
        }
    }

    public void insertContact(String lastName, String firstName, String phoneNumber) {

        // Creates a new contact in one batch: a raw contact with no account, then a name row, a
        // phone row and a photo row.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI);
        builder.withValue(RawContacts.ACCOUNT_TYPE, null);
        builder.withValue(RawContacts.ACCOUNT_NAME, null);
        ops.add(builder.build());

        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        // The back-reference to result 0 fills RAW_CONTACT_ID with the ID of the raw contact
        // inserted by the first operation.
        builder.withValueBackReference(
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        builder.withValue(Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                lastName);
        builder.withValue(
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                firstName);
        ops.add(builder.build());

        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
        builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        builder.withValue(Phone.NUMBER, phoneNumber);
        // The number is stored with the home phone type.
        builder.withValue(Phone.TYPE, Phone.TYPE_HOME);
        ops.add(builder.build());

        // add photo
        try {
            // The photo comes from selectedCroppedBitmap, encoded at JPEG quality 100. If that
            // throws, for example because no bitmap has been cropped yet, the photo operation is
            // left out and the contact is still saved without it.
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            selectedCroppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, image);

            builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
            builder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            builder.withValue(Photo.PHOTO, image.toByteArray());
            ops.add(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // storing all the records in a batch
        try {
            // A batch failure is only logged; the caller is not told.
            ContentProviderResult[] res = getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
            if (res != null && res[0] != null) {
                res[0].uri.getPath().substring(14);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performCrop(String picUri) {
        // Asks an app that handles the CROP action to crop the image to a square of 280 by 280 and
        // return the bitmap inline. On a device with no such app, a toast is shown and no result
        // comes back.
        try {
            //Start Crop Activity

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            File f = new File(picUri);
            // picUri is a file path here, not a URI string, so it is wrapped as a file Uri.
            Uri contentUri = Uri.fromFile(f);

            cropIntent.setDataAndType(contentUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 280);
            cropIntent.putExtra("outputY", 280);
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, RESULT_CROP);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "your device doesn't support the crop action!";
            Toast toast = Toast.makeText(SMSActivity.this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * REQUEST_PERMISSIONS is the permission request made in onCreate. A denial of any of the three
     * permissions shows a message and closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[], int[] grantResults) {
        // Only REQUEST_PERMISSIONS is handled; results for any other code are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                boolean allPermissionGranted = true;

                // Any single denial fails the whole set. An empty grantResults array leaves the
                // flag true, so loading proceeds.
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i]==PackageManager.PERMISSION_DENIED) {
                        allPermissionGranted = false;
                        break;
                    }
                }
                if(allPermissionGranted) {
                    try {
                        refreshSmsInbox();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast toast = Toast.makeText(SMSActivity.this, "The app was not allowed for required permissions.\n\nHence, it cannot function properly.\n\nPlease consider granting it this permission", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Without all three permissions the activity closes right after the toast.
                    finish();
                }
                break;
            }

        }
    }

    // FETCH AND READ INITIAL SMS
    // refresh SMS inbox
    public void refreshSmsInbox() {
        // The Handler is bound to the calling thread's Looper, so when this is called from
        // onCreate or the permission callback, handleMessage runs on the UI thread, where views
        // may be touched.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {

                try {
                    // An empty result shows the no-conversation text, and the adapter is still
                    // attached with no rows.
                    if (smsMessageInfoBeanArrayList != null
                            && smsMessageInfoBeanArrayList.size() == 0) {
                        noconversationText.setVisibility(View.VISIBLE);
                    }

                    if (allMessagesCustomAdapter != null)
                        smsListView.setAdapter(allMessagesCustomAdapter);
                    progressBar.setVisibility(View.GONE);

                    // The toolbar buttons are shown only once loading has finished, whether or not
                    // any messages were found.
                    composeMsgButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    playStoreButton.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                    mUtility.showToast("Something went wrong");
                }
            }
        };

        // The query and row building run off the UI thread. The list field is replaced before any
        // row is read, so even an empty or unusable cursor leaves an empty list, not null, for the
        // handler and adapter.
        new Thread() {
            @Override
            public void run() {
                ContentResolver contentResolver = getContentResolver();
                // With no selection and no sort order, every stored message of every type is read,
                // in the provider's default order.
                Cursor smsInboxCursor = contentResolver.query(
                        Uri.parse("content://sms"), null,
                        null,
                        null,
                        null);

                int indexBody = smsInboxCursor
                        .getColumnIndex("body");
                int indexAddress = smsInboxCursor
                        .getColumnIndex("address");
                int indexDate = smsInboxCursor
                        .getColumnIndex("date");
                int indexType = smsInboxCursor
                        .getColumnIndex("type");
                int indexID = smsInboxCursor
                        .getColumnIndex("_id");
                int indexThreadID = smsInboxCursor
                        .getColumnIndex("thread_id");
                int indexServiceCenter = smsInboxCursor
                        .getColumnIndex("service_center");
                int indexMsgSeen = smsInboxCursor
                        .getColumnIndex("seen");
                int indexMsgRead = smsInboxCursor
                        .getColumnIndex("read");
                int indexMsgCreator = smsInboxCursor
                        .getColumnIndex("creator");
                int indexDateSent = smsInboxCursor
                        .getColumnIndex("date_sent");
                int indexStatus = smsInboxCursor
                        .getColumnIndex("status");

                smsMessageInfoBeanArrayList = new ArrayList<MessageInfoBean>(
                        smsInboxCursor.getCount());

                // Without a body column, or with no rows, the worker stops early but still signals
                // the handler so the progress bar is hidden.
                if (indexBody < 0 || !smsInboxCursor.moveToFirst()) {
                    smsInboxCursor.close();
                    handler.sendEmptyMessage(0);
                    return;
                }

                do {
                    MessageInfoBean infoBean = new MessageInfoBean();
                    String address = smsInboxCursor
                            .getString(indexAddress);
                    String smsType = smsInboxCursor.getString(indexType);

                    infoBean.setName(address);
                    infoBean.setType(smsType);
                    infoBean.setMessage(smsInboxCursor.getString(indexBody));
                    // Names are not looked up here. CustomAdapter resolves them lazily per address
                    // through contactNumbersMap, which keeps this loop to a single query.
                    infoBean.setPerson("");
                    infoBean.setDate(smsInboxCursor.getString(indexDate));
                    infoBean.setId(smsInboxCursor.getLong(indexID));
                    infoBean.setThreadID(smsInboxCursor
                            .getString(indexThreadID));
                    infoBean.setServiceCenter(smsInboxCursor
                            .getString(indexServiceCenter));
                    infoBean.setSeen(smsInboxCursor.getString(indexMsgSeen));
                    infoBean.setRead(smsInboxCursor.getString(indexMsgRead));

                    // The creator column is read in its own try block, so a failure there loses
                    // only that field, not the row.
                    try {
                        infoBean.setCreator(smsInboxCursor
                                .getString(indexMsgCreator));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    infoBean.setDateSent(smsInboxCursor
                            .getString(indexDateSent));
                    infoBean.setStatus(smsInboxCursor.getString(indexStatus));

                    smsMessageInfoBeanArrayList.add(infoBean);
                } while (smsInboxCursor.moveToNext());

                smsInboxCursor.close();
                // Signals the UI thread only after the cursor is closed and the list is complete.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    public void performSearchAction(final String searchStr) {

        // Runs the same read as refreshSmsInbox on a worker thread, filtered to messages whose
        // body or address contains searchStr, and hands the finished list to the UI thread as the
        // Message's obj. Unlike the inbox load, each row also gets its contact name here, which
        // costs one contacts query per row.
        final Handler searchMessageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // The worker's results take the list's place here, on the UI thread.
                searchMessageInfoBeanArrayList.clear();
                searchMessageInfoBeanArrayList.addAll((ArrayList<MessageInfoBean>) message.obj);
                System.out
                        .println(">>>>>>>>>>>>>>>>>> searchMessageInfoBeanArrayList size "
                                + searchMessageInfoBeanArrayList.size());

                // Zero results still attach an empty adapter, so the list is blank rather than
                // showing the old rows.
                if (searchMessageInfoBeanArrayList.size() == 0) {
                    mUtility.showToast("No search result found");
                }

                // A new adapter is built for each search; it reads searchMessageInfoBeanArrayList
                // directly.
                searchCustomAdapter = new SearchCustomAdapter(SMSActivity.this);
                smsListView.setAdapter(searchCustomAdapter);

                if (searchCustomAdapter != null)
                    searchCustomAdapter.notifyDataSetChanged();

                progressBar.setVisibility(View.GONE);
            }
        };

        new Thread() {
            @Override
            public void run() {

                // The worker fills its own list and never touches the field, so the UI thread's
                // list is not changed from this thread.
                ArrayList<MessageInfoBean> results = new ArrayList<MessageInfoBean>();

                ContentResolver contentResolver = getContentResolver();
                // Both LIKE arguments wrap the text in %, so it may appear anywhere; for "bill"
                // the pattern is %bill%. Binding them as arguments keeps quotes in the search text
                // from breaking the SQL.
                Cursor smsInboxCursor = contentResolver.query(
                        Uri.parse("content://sms"),
                        null,
                        "body LIKE ? or address LIKE ?",
                        new String[] { "%" + searchStr + "%", "%" + searchStr + "%" }, null);

                int indexBody = smsInboxCursor.getColumnIndex("body");
                int indexAddress = smsInboxCursor.getColumnIndex("address");
                int indexDate = smsInboxCursor.getColumnIndex("date");
                int indexType = smsInboxCursor.getColumnIndex("type");
                int indexID = smsInboxCursor.getColumnIndex("_id");
                int indexThreadID = smsInboxCursor.getColumnIndex("thread_id");
                int indexServiceCenter = smsInboxCursor
                        .getColumnIndex("service_center");

                int indexMsgSeen = smsInboxCursor.getColumnIndex("seen");
                int indexMsgRead = smsInboxCursor.getColumnIndex("read");
                int indexMsgCreator = smsInboxCursor.getColumnIndex("creator");
                int indexDateSent = smsInboxCursor.getColumnIndex("date_sent");
                int indexStatus = smsInboxCursor.getColumnIndex("status");

                if (indexBody < 0 || !smsInboxCursor.moveToFirst()) {
                    smsInboxCursor.close();
                    // An empty list is still sent, so the handler reports no results and hides the
                    // progress bar.
                    searchMessageHandler.obtainMessage(0, results).sendToTarget();
                    return;
                }

                do {
                    MessageInfoBean infoBean = new MessageInfoBean();
                    String address = smsInboxCursor.getString(indexAddress);
                    String smsType = smsInboxCursor.getString(indexType);

                    infoBean.setName(address);
                    infoBean.setType(smsType);
                    infoBean.setMessage(smsInboxCursor.getString(indexBody));
                    // getContactName is static and takes the activity as its context, so it can be
                    // called from this worker thread.
                    infoBean.setPerson(getContactName(SMSActivity.this, address));
                    infoBean.setDate(smsInboxCursor.getString(indexDate));
                    infoBean.setId(smsInboxCursor.getLong(indexID));
                    infoBean.setThreadID(smsInboxCursor
                            .getString(indexThreadID));
                    infoBean.setServiceCenter(smsInboxCursor
                            .getString(indexServiceCenter));
                    infoBean.setSeen(smsInboxCursor.getString(indexMsgSeen));
                    infoBean.setRead(smsInboxCursor.getString(indexMsgRead));

                    try {
                        infoBean.setCreator(smsInboxCursor
                                .getString(indexMsgCreator));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    infoBean.setDateSent(smsInboxCursor
                            .getString(indexDateSent));
                    infoBean.setStatus(smsInboxCursor.getString(indexStatus));

                    results.add(infoBean);
                } while (smsInboxCursor.moveToNext());

                smsInboxCursor.close();
                searchMessageHandler.obtainMessage(0, results).sendToTarget();
            }
        }.start();

    }

    public void updateList(final long msgTimeMills, final String address) {
        // new Handler() binds to the calling thread's Looper, so this needs a thread that has one,
        // such as the UI thread. The runnable runs 1000 ms later on that same thread, then edits
        // the full list and redraws it.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getNewMessageInfo(msgTimeMills, address);
                allMessagesCustomAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    private void getNewMessageInfo(long msgTimeMills, String address) {
        ContentResolver contentResolver = getContentResolver();
        // Matches rows whose address equals address and whose date_sent equals msgTimeMills
        // exactly. The time is concatenated into the selection as a number, and the address is
        // bound as an argument.
        Cursor smsInboxCursor = contentResolver.query(Uri.parse("content://sms"), null,
                "address = ? AND date_sent = " + msgTimeMills, new String[] { address }, null);

        int indexBody = smsInboxCursor.getColumnIndex("body");
        int indexDate = smsInboxCursor.getColumnIndex("date");
        int indexType = smsInboxCursor.getColumnIndex("type");
        int indexID = smsInboxCursor.getColumnIndex("_id");
        int indexThreadID = smsInboxCursor.getColumnIndex("thread_id");
        int indexServiceCenter = smsInboxCursor.getColumnIndex("service_center");
        int indexMsgSeen = smsInboxCursor.getColumnIndex("seen");
        int indexMsgRead = smsInboxCursor.getColumnIndex("read");
        int indexMsgCreator = smsInboxCursor.getColumnIndex("creator");
        int indexDateSent = smsInboxCursor.getColumnIndex("date_sent");
        int indexStatus = smsInboxCursor.getColumnIndex("status");

        // No body column or no match adds nothing, but the cursor is still closed below.
        if (indexBody >= 0 && smsInboxCursor.moveToFirst()) {
            do {
                MessageInfoBean infoBean = new MessageInfoBean();
                String smsType = smsInboxCursor.getString(indexType);

                // The bean's name is the address passed in; the cursor's address column is not
                // read here.
                infoBean.setName(address);
                infoBean.setType(smsType);
                infoBean.setMessage(smsInboxCursor.getString(indexBody));
                infoBean.setPerson(getContactName(SMSActivity.this, address));
                infoBean.setDate(smsInboxCursor.getString(indexDate));
                infoBean.setId(smsInboxCursor.getLong(indexID));
                infoBean.setThreadID(smsInboxCursor.getString(indexThreadID));
                infoBean.setServiceCenter(smsInboxCursor.getString(indexServiceCenter));
                infoBean.setSeen(smsInboxCursor.getString(indexMsgSeen));
                infoBean.setRead(smsInboxCursor.getString(indexMsgRead));

                try {
                    infoBean.setCreator(smsInboxCursor.getString(indexMsgCreator));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                infoBean.setDateSent(smsInboxCursor.getString(indexDateSent));
                infoBean.setStatus(smsInboxCursor.getString(indexStatus));

                // Each match is inserted at index 0, so two matches read in the order A then B end
                // up as B, A at the top.
                smsMessageInfoBeanArrayList.add(0, infoBean);
            } while (smsInboxCursor.moveToNext());
        }
        smsInboxCursor.close();
    }

    /**
     * Renders smsMessageInfoBeanArrayList straight from the activity, without a copy of its own.
     * Every change to that list must therefore be followed by notifyDataSetChanged on the UI
     * thread.
     */
    class CustomAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;
        private Bitmap icon;
        /**
         * A second Utility instance, separate from the activity's mUtility field.
         */
        private Utility mUtility;
        private ArrayList<Long> selectedMsgIDs;

        public CustomAdapter(Activity activity, ArrayList<Long> selectedMsgIDs) {
            this.activity = activity;
            this.selectedMsgIDs = selectedMsgIDs;
            mUtility = new Utility(activity);
            // Constructing the adapter replaces the activity-wide image cache with an empty map.
            bitmapHashMap = new HashMap<String, Bitmap>();
            // The default picture for rows without a contact thumbnail, cropped once here rather
            // than on every draw.
            icon = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.android_logo);
            icon = mUtility.getCroppedBitmap(icon);
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return smsMessageInfoBeanArrayList.size();
        }

        /**
         * Items are addressed by position only; onItemClick reads the bean from the list itself.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public TextView msgFromTextview, msgContentTextview, msgDateTextview;
            public QuickContactBadge image;
            public ImageView deleteMsgBtn, smsTypeImg, quickSendMsgButton;
        }

        /**
         * Builds or recycles a row and fills it from the bean at position: highlight, text, read
         * style, date, sender label, type icon and picture. It then sets fresh click listeners, so
         * a recycled row acts on its new position and address.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            ViewHolder holder;

            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.msg_row, null);
                holder = new ViewHolder();
                holder.msgFromTextview = (TextView) vi
                        .findViewById(R.id.msgFromTextview);
                holder.msgContentTextview = (TextView) vi
                        .findViewById(R.id.msgContentTextview);
                holder.msgDateTextview = (TextView) vi
                        .findViewById(R.id.msgDateTextview);
                holder.image = (QuickContactBadge) vi
                        .findViewById(R.id.imgViewUser);
                holder.smsTypeImg = (ImageView) vi.findViewById(R.id.smsTypeImg);
                holder.deleteMsgBtn = (ImageView) vi.findViewById(R.id.deleteMsgBtn);
                holder.quickSendMsgButton = (ImageView) vi.findViewById(R.id.quickSendMsgButton);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            // highlight rows selected for deletion
            if (selectedMsgIDs.contains(smsMessageInfoBeanArrayList.get(position).getId())) {
                vi.setBackgroundColor(Color.parseColor("#6000aee6"));
            } else {
                vi.setBackgroundColor(Color.parseColor("#ffffff"));
            }

            holder.msgContentTextview.setText(smsMessageInfoBeanArrayList.get(
                    position).getMessage());

            // A read value of "1" marks a read message, shown in regular 14sp text; any other
            // value is shown in bold 15sp.
            if (smsMessageInfoBeanArrayList.get(position).getRead().equals("1")) {
                holder.msgContentTextview.setTypeface(Typeface.DEFAULT);
                holder.msgContentTextview.setTextSize(14);
            } else {
                holder.msgContentTextview.setTypeface(Typeface.DEFAULT_BOLD);
                holder.msgContentTextview.setTextSize(15);
            }

            // The date column holds milliseconds as a string, parsed with Long.valueOf before
            // formatting.
            holder.msgDateTextview.setText(mUtility
                    .getDate(Long.valueOf(smsMessageInfoBeanArrayList
                            .get(position).getDate())));

            String mNumberAddress = smsMessageInfoBeanArrayList.get(position).getName();

            // The first time an address is seen, its contact name is looked up and cached, or the
            // address itself when there is no name. Later rows for the same address skip the
            // query.
            if (!contactNumbersMap.containsKey(mNumberAddress)) {
                String mPerson = getContactName(SMSActivity.this, mNumberAddress);

                if (mPerson != null && !mPerson.equals("")) {
                    contactNumbersMap.put(mNumberAddress, mPerson);

                    // Labels longer than 14 characters are cut to their first 13 plus "...", so a
                    // 20-character name shows as 16 characters. A label of exactly 14 characters
                    // stays whole.
                    if (mPerson.length() > 14) {
                        mPerson = mPerson.substring(0, 13) + "...";
                    }

                    holder.msgFromTextview.setText(mPerson);
                } else {
                    contactNumbersMap.put(mNumberAddress, mNumberAddress);
                    String mLabel = mNumberAddress;

                    if (mLabel.length() > 14) {
                        mLabel = mLabel.substring(0, 13) + "...";
                    }

                    holder.msgFromTextview.setText(mLabel);
                }
            } else {
                String uName = contactNumbersMap.get(mNumberAddress);

                if (uName.length() > 14) {
                    uName = uName.substring(0, 13) + "...";
                }

                holder.msgFromTextview.setText(uName);
            }

            // SHOW SMS TYPE
            if (smsMessageInfoBeanArrayList.get(position).getType().equals("1")) {
                // Type "1" gets the incoming icon and "2" the outgoing one; any other type value
                // gets the draft icon.
                holder.smsTypeImg.setImageResource(R.drawable.incoming_icon);
            } else if (smsMessageInfoBeanArrayList.get(position).getType()
                    .equals("2")) {
                holder.smsTypeImg.setImageResource(R.drawable.outgoing_icon);
            } else {
                holder.smsTypeImg.setImageResource(R.drawable.draft_icon);
            }
            // END SHOWING SMS TYPE

            // SHOW CONTACT IMG
            Bitmap bmpImg = bitmapHashMap.get(mNumberAddress);

            // On a cache miss, QuickContactHelper's thumbnail for the address is used; a hit skips
            // that lookup.
            if (bmpImg == null) {
                QuickContactHelper helper = new QuickContactHelper(activity,
                        smsMessageInfoBeanArrayList.get(position).getName());
                bmpImg = helper.getThumbnailImg();
            }

            if (bmpImg != null) {
                // The uncropped bitmap is cached, and cropping is redone on each draw.
                bitmapHashMap.put(mNumberAddress, bmpImg);
                bmpImg = mUtility.getCroppedBitmap(bmpImg);
                holder.image.setImageBitmap(bmpImg);
            } else {
                holder.image.setImageBitmap(icon);
            }
            // END SHOWING IMG

            // A tap on the picture of a contact's row picks a new photo for that contact.
            holder.image.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only numbers that match a contact can get a photo; for any other number the
                    // tap does nothing.
                    String contactID = contactIdByPhoneNumber(activity, mNumberAddress);
                    if (contactID != null) {
                        imgSelectedContactID = contactID;
                        imgSelectedNumber = mNumberAddress;
                        // The chosen image returns to onActivityResult under RESULT_SELECT_IMAGE,
                        // and the crop step follows.
                        startActivityForResult(new Intent(activity, MainImagesActivity.class), RESULT_SELECT_IMAGE);
                    }
                }
            });

            // DELETE ON CLICK
            holder.deleteMsgBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Single-row delete does nothing while selection mode is on.
                    if (!isSelectionModeEnabled) {
                        if (!mUtility.isDefaultSMSApp()) {
                            mUtility.showToast(activity.getResources()
                                    .getString(R.string.not_default_app_to_delete));
                        } else {
                            final MessageInfoBean delBean = smsMessageInfoBeanArrayList.get(position);
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(
                                    activity);
                            aBuilder.setTitle("Confirm delete");
                            aBuilder.setMessage("Do you wish to delete selected message?");
                            aBuilder.setCancelable(false);

                            aBuilder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                        }
                                    });

                            aBuilder.setPositiveButton("Delete",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                            // The row's message was taken when delete was tapped,
                                            // so a message added on top meanwhile is not the one
                                            // deleted.
                                            mUtility.deleteSMS(delBean.getId());
                                            smsMessageInfoBeanArrayList
                                                    .remove(delBean);
                                            allMessagesCustomAdapter
                                                    .notifyDataSetChanged();
                                        }
                                    });

                            aBuilder.show();
                        }
                    }
                }
            });

            // QUICK SEND MESSAGE ON CLICK
            // The reply title reads the row's sender text when the button is tapped, so it shows
            // the same possibly truncated label as the row.
            holder.quickSendMsgButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reuses the compose layout but hides the number box and the contact picker,
                    // so the reply always goes to this row's address.
                    final Dialog composeMsgDialog = new Dialog(SMSActivity.this);
                    composeMsgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    composeMsgDialog.setCancelable(false);
                    composeMsgDialog.setContentView(R.layout.compose_sms);

                    ImageButton closeMsgBoxBtn = (ImageButton) composeMsgDialog.findViewById(R.id.closeMsgBoxBtn);
                    ImageButton contactPickBtn = (ImageButton) composeMsgDialog.findViewById(R.id.contactPickBtn);
                    ImageButton sendMsgButton = (ImageButton) composeMsgDialog.findViewById(R.id.sendMsgButton);
                    TextView titleText = (TextView) composeMsgDialog.findViewById(R.id.titleText);
                    // Still assigned to the field, which gives hideSoftKeyBoard below a view from
                    // this dialog's window.
                    contactNumberEdit = (EditText) composeMsgDialog.findViewById(R.id.contactNumberEdit);
                    contactNumberEdit.setVisibility(View.GONE);
                    contactPickBtn.setVisibility(View.GONE);
                    titleText.setText("Reply to " + holder.msgFromTextview.getText().toString());
                    titleText.setTextSize(19);
                    final EditText messageEdit = (EditText) composeMsgDialog.findViewById(R.id.messageEdit);

                    closeMsgBoxBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            composeMsgDialog.dismiss();
                        }
                    });

                    contactPickBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(intent, PICK_CONTACT_REQ_CODE);
                        }
                    });

                    sendMsgButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String message = messageEdit.getText().toString()
                                    .trim();
                            hideSoftKeyBoard(contactNumberEdit);

                            if (message.equals("")) {
                                mUtility.showToast("Please enter message to send");
                            } else {
                                composeMsgDialog.dismiss();
                                mUtility.showToast("Sending message");
                                // mNumberAddress is the raw address, not the shortened label shown
                                // in the title.
                                mUtility.sendSMS(mNumberAddress, message);

                                // As in the compose dialog, only the default SMS app records the
                                // sent copy in the provider.
                                if (mUtility.isDefaultSMSApp()) {
                                    try {
                                        ContentValues my_values = new ContentValues();
                                        my_values.put("body", message);
                                        my_values.put("address", mNumberAddress);
                                        getContentResolver().insert(Uri.parse("content://sms/sent"), my_values);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });

                    composeMsgDialog.show();
                }
            });

            return vi;
        }
    }

    /**
     * Renders searchMessageInfoBeanArrayList the way CustomAdapter renders the full list, without
     * the selection highlight. It shares contactNumbersMap and bitmapHashMap with the main list.
     */
    class SearchCustomAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;
        private Bitmap icon;
        private Utility mUtility;

        public SearchCustomAdapter(Activity activity) {
            this.activity = activity;
            mUtility = new Utility(activity);
            icon = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.android_logo);
            icon = mUtility.getCroppedBitmap(icon);
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return searchMessageInfoBeanArrayList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public TextView msgFromTextview, msgContentTextview, msgDateTextview;
            public QuickContactBadge image;
            public ImageView deleteMsgBtn, smsTypeImg, quickSendMsgButton;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            ViewHolder holder;

            if (convertView == null) {
                vi = inflater.inflate(R.layout.msg_row, null);
                holder = new ViewHolder();
                holder.msgFromTextview = (TextView) vi
                        .findViewById(R.id.msgFromTextview);
                holder.msgContentTextview = (TextView) vi
                        .findViewById(R.id.msgContentTextview);
                holder.msgDateTextview = (TextView) vi
                        .findViewById(R.id.msgDateTextview);
                holder.image = (QuickContactBadge) vi
                        .findViewById(R.id.imgViewUser);
                holder.smsTypeImg = (ImageView) vi.findViewById(R.id.smsTypeImg);
                holder.deleteMsgBtn = (ImageView) vi
                        .findViewById(R.id.deleteMsgBtn);
                holder.quickSendMsgButton = (ImageView) vi
                        .findViewById(R.id.quickSendMsgButton);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            holder.msgContentTextview
                    .setText(searchMessageInfoBeanArrayList.get(position)
                            .getMessage());

            if (searchMessageInfoBeanArrayList.get(position).getRead()
                    .equals("1")) {
                holder.msgContentTextview.setTypeface(Typeface.DEFAULT);
                holder.msgContentTextview.setTextSize(14);
            } else {
                holder.msgContentTextview.setTypeface(Typeface.DEFAULT_BOLD);
                holder.msgContentTextview.setTextSize(15);
            }

            holder.msgDateTextview.setText(mUtility
                    .getDate(Long
                            .valueOf(searchMessageInfoBeanArrayList.get(
                                    position).getDate())));

            String mNumberAddress = searchMessageInfoBeanArrayList
                    .get(position).getName();

            // Uses the same label cache as the main list, so an address resolved in either adapter
            // is not queried again in the other.
            if (!contactNumbersMap.containsKey(mNumberAddress)) {
                String mPerson = getContactName(SMSActivity.this, mNumberAddress);

                if (mPerson != null && !mPerson.equals("")) {
                    contactNumbersMap.put(mNumberAddress, mPerson);

                    if (mPerson.length() > 14) {
                        mPerson = mPerson.substring(0, 13) + "...";
                    }

                    holder.msgFromTextview.setText(mPerson);
                } else {
                    contactNumbersMap.put(mNumberAddress, mNumberAddress);
                    String mLabel = mNumberAddress;

                    if (mLabel.length() > 14) {
                        mLabel = mLabel.substring(0, 13) + "...";
                    }

                    holder.msgFromTextview.setText(mLabel);
                }
            } else {
                String uName = contactNumbersMap.get(mNumberAddress);

                if (uName.length() > 14) {
                    uName = uName.substring(0, 13) + "...";
                }

                holder.msgFromTextview.setText(uName);
            }

            // SHOW SMS TYPE
            if (searchMessageInfoBeanArrayList.get(position).getType()
                    .equals("1")) {
                holder.smsTypeImg.setImageResource(R.drawable.incoming_icon);
            } else if (searchMessageInfoBeanArrayList.get(position).getType()
                    .equals("2")) {
                holder.smsTypeImg.setImageResource(R.drawable.outgoing_icon);
            } else {
                holder.smsTypeImg.setImageResource(R.drawable.draft_icon);
            }
            // END SHOWING SMS TYPE

            String contactID = contactIdByPhoneNumber(activity, mNumberAddress);
            // SHOW CONTACT IMG
            Bitmap bmpImg = bitmapHashMap.get(contactID);

            // The key comes from contactIdByPhoneNumber, which runs a contacts query on every
            // draw.
            if (bmpImg == null) {
                QuickContactHelper helper = new QuickContactHelper(activity,
                        searchMessageInfoBeanArrayList.get(position).getName());
                bmpImg = helper.getThumbnailImg();
            }

            if (bmpImg != null) {
                bitmapHashMap.put(contactID, bmpImg);
                bmpImg = mUtility.getCroppedBitmap(bmpImg);
                holder.image.setImageBitmap(bmpImg);
            } else {
                holder.image.setImageBitmap(icon);
            }
            // END SHOWING IMG

            holder.deleteMsgBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deletes only from the search results, and the row is taken by position when
                    // Delete is confirmed.
                    if (!isSelectionModeEnabled) {
                        if (!mUtility.isDefaultSMSApp()) {
                            mUtility.showToast(activity.getResources()
                                    .getString(R.string.not_default_app_to_delete));
                        } else {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(
                                    activity);
                            aBuilder.setTitle("Confirm delete");
                            aBuilder.setMessage("Do you wish to delete selected message?");
                            aBuilder.setCancelable(false);

                            aBuilder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                        }
                                    });

                            aBuilder.setPositiveButton("Delete",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                            mUtility.deleteSMS(searchMessageInfoBeanArrayList
                                                    .get(position).getId());
                                            searchMessageInfoBeanArrayList
                                                    .remove(position);
                                            SearchCustomAdapter.this
                                                    .notifyDataSetChanged();
                                        }
                                    });

                            aBuilder.show();
                        }
                    }
                }
            });

            // QUICK SEND
            holder.quickSendMsgButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same reply dialog as in CustomAdapter: the number box and the picker are
                    // hidden, and the text goes to this row's address.
                    final Dialog composeMsgDialog = new Dialog(SMSActivity.this);
                    composeMsgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    composeMsgDialog.setCancelable(false);
                    composeMsgDialog.setContentView(R.layout.compose_sms);

                    ImageButton closeMsgBoxBtn = (ImageButton) composeMsgDialog
                            .findViewById(R.id.closeMsgBoxBtn);
                    ImageButton contactPickBtn = (ImageButton) composeMsgDialog
                            .findViewById(R.id.contactPickBtn);
                    ImageButton sendMsgButton = (ImageButton) composeMsgDialog
                            .findViewById(R.id.sendMsgButton);
                    TextView titleText = (TextView) composeMsgDialog
                            .findViewById(R.id.titleText);
                    contactNumberEdit = (EditText) composeMsgDialog
                            .findViewById(R.id.contactNumberEdit);
                    contactNumberEdit.setVisibility(View.GONE);
                    contactPickBtn.setVisibility(View.GONE);
                    titleText.setText("Reply to "
                            + holder.msgFromTextview.getText().toString());
                    titleText.setTextSize(19);
                    final EditText messageEdit = (EditText) composeMsgDialog
                            .findViewById(R.id.messageEdit);

                    closeMsgBoxBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            composeMsgDialog.dismiss();
                        }
                    });

                    contactPickBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(intent, PICK_CONTACT_REQ_CODE);
                        }
                    });

                    sendMsgButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String message = messageEdit.getText().toString()
                                    .trim();
                            hideSoftKeyBoard(contactNumberEdit);

                            if (message.equals("")) {
                                mUtility.showToast("Please enter message to send");
                            } else {
                                composeMsgDialog.dismiss();
                                mUtility.showToast("Sending message");
                                mUtility.sendSMS(mNumberAddress, message);

                                if (mUtility.isDefaultSMSApp()) {
                                    try {
                                        ContentValues my_values = new ContentValues();
                                        my_values.put("body", message);
                                        my_values.put("address",
                                                mNumberAddress);
                                        getContentResolver().insert(
                                                Uri.parse("content://sms/sent"),
                                                my_values);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });

                    composeMsgDialog.show();
                }
            });

            return vi;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        // The list is chosen by isSearchEnabled, because the position refers to whichever adapter
        // is attached. A tap on an empty list is ignored.
        MessageInfoBean messageInfoBean;

        if (isSearchEnabled) {

            if (searchMessageInfoBeanArrayList.size() == 0) {
                return;
            }

            messageInfoBean = searchMessageInfoBeanArrayList.get(pos);
        } else {
            if (smsMessageInfoBeanArrayList.size() == 0) {
                return;
            }

            messageInfoBean = smsMessageInfoBeanArrayList.get(pos);
        }

        // Selection toggling applies only to the main list; in search, taps always open the
        // message.
        if (isSelectionModeEnabled && !isSearchEnabled) {

            if (selectedMsgIDs.contains(messageInfoBean.getId())) {
                // Removes by value, the boxed ID, rather than by index.
                selectedMsgIDs.remove(Long.valueOf(messageInfoBean.getId()));
            } else {

                selectedMsgIDs.add(messageInfoBean.getId());
            }

            if (selectedMsgIDs.size() > 0) {
                // The count label shows the number selected in parentheses, such as "(3)", and is
                // blank at zero.
                deleteCount.setText("(" + selectedMsgIDs.size() + ")");
            } else {
                deleteCount.setText("");
            }

            System.out.println("selectedMsgIDs values >>>  " + selectedMsgIDs);
            allMessagesCustomAdapter.notifyDataSetChanged();
        } else {
            // person is filled from the label cache, which getView has populated for any row that
            // was drawn.
            messageInfoBean.setPerson(contactNumbersMap.get(messageInfoBean.getName()));

            try {
                // Opening an unread message marks it read only when this is the default SMS app:
                // the bean is updated, the provider row is set to read and the visible list is
                // redrawn. The remove and add at pos put the same object back in its place.
                if (isDefaultSMSApp
                        && !messageInfoBean.getRead().equals("1")
                        && !isSearchEnabled) {
                    messageInfoBean.setRead("1");
                    smsMessageInfoBeanArrayList.remove(pos);
                    smsMessageInfoBeanArrayList.add(pos, messageInfoBean);
                    mUtility.setMessageStatusRead(Uri.parse("content://sms"), getContentResolver(), (int) messageInfoBean.getId());
                    allMessagesCustomAdapter.notifyDataSetChanged();
                } else if (isDefaultSMSApp
                        && !messageInfoBean.getRead().equals("1")
                        && isSearchEnabled) {
                    messageInfoBean.setRead("1");
                    searchMessageInfoBeanArrayList.remove(pos);
                    searchMessageInfoBeanArrayList.add(pos, messageInfoBean);
                    mUtility.setMessageStatusRead(Uri.parse("content://sms"), getContentResolver(), (int) messageInfoBean.getId());
                    if (searchCustomAdapter != null)
                        searchCustomAdapter.notifyDataSetChanged();
                }

                Intent intent = new Intent(SMSActivity.this,
                        MessageDetailsActivity.class);
                intent.putExtra("messageInfoBean", messageInfoBean);
                // Request code 1000 brings MessageDetailsActivity's result back to
                // onActivityResult, which removes the messages deleted there.
                startActivityForResult(intent, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // getting contact name
    public static String getContactName(Context context, String phoneNumber) {
        // Returns the display name of the first contact PhoneLookup matches for phoneNumber. It
        // returns null when nothing matches or the query gives no cursor. Being static, it can be
        // called from the worker threads with the activity as context.
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri
                .withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[] { PhoneLookup.DISPLAY_NAME },
                null, null, null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if(cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return contactName;
    }

    private OnKeyListener onSoftKeyboardDonePress = new OnKeyListener() {
        // Starts a search on key-down when the key is Enter or keyCode equals either IME action
        // constant. Returning false lets the EditText still receive the key.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (keyCode == EditorInfo.IME_ACTION_SEARCH) || (keyCode == EditorInfo.IME_ACTION_DONE)) {
                    beginSearch();
                }
            }
            return false;
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // Before KitKat the app counts as never being the default SMS app. From KitKat on, the
        // flag is true only when the system's default SMS package is this package, and the banner
        // shows whenever the flag is false. Because this runs in onResume, returning from the
        // change-default screen updates both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            isDefaultSMSApp = false;
            msgNotDefaultError.setVisibility(View.VISIBLE);
        } else {
            if (getPackageName().equals(
                    Telephony.Sms.getDefaultSmsPackage(this))) {
                isDefaultSMSApp = true;
                msgNotDefaultError.setVisibility(View.GONE);
            } else {
                isDefaultSMSApp = false;
                msgNotDefaultError.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideSoftKeyBoard(EditText mEditText) {
        InputMethodManager inputManager = (InputMethodManager) mEditText
                .getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

        // The window token comes from the given EditText, so that view must be attached to a
        // window; in the reply dialogs it is the hidden number box, which still belongs to the
        // dialog.
        IBinder binder = mEditText.getWindowToken();
        inputManager.hideSoftInputFromWindow(binder,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the static flag keeps a new activity instance from starting in selection mode.
        isSelectionModeEnabled = false;
        // Clearing the handle makes instance() return null once the activity is gone.
        inst = null;
    }

    public void updateListAfterMsgSent(final String sentMsg, final String address) {
        // Like updateList: one second later on the calling thread's Looper, it looks the message
        // up by address and exact body, because no send time is passed, and puts each match at the
        // top of the full list.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSentMessageInfo(sentMsg, address);
                allMessagesCustomAdapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    private void getSentMessageInfo(String sentMsg, String address) {
        ContentResolver contentResolver = getContentResolver();
        // Every stored row with this address and body matches, including older messages with the
        // same text to the same number.
        Cursor smsInboxCursor = contentResolver.query(
                Uri.parse("content://sms"), null,
                "address = ? AND body = ?", new String[] { address, sentMsg }, null);

        int indexBody = smsInboxCursor.getColumnIndex("body");
        int indexDate = smsInboxCursor.getColumnIndex("date");
        int indexType = smsInboxCursor.getColumnIndex("type");
        int indexID = smsInboxCursor.getColumnIndex("_id");
        int indexThreadID = smsInboxCursor.getColumnIndex("thread_id");
        int indexServiceCenter = smsInboxCursor
                .getColumnIndex("service_center");
        int indexMsgSeen = smsInboxCursor.getColumnIndex("seen");
        int indexMsgRead = smsInboxCursor.getColumnIndex("read");
        int indexMsgCreator = smsInboxCursor.getColumnIndex("creator");
        int indexDateSent = smsInboxCursor.getColumnIndex("date_sent");
        int indexStatus = smsInboxCursor.getColumnIndex("status");

        if (indexBody >= 0 && smsInboxCursor.moveToFirst()) {
            do {
                MessageInfoBean infoBean = new MessageInfoBean();
                String smsType = smsInboxCursor
                        .getString(indexType);

                infoBean.setName(address);
                infoBean.setType(smsType);
                infoBean.setMessage(smsInboxCursor.getString(indexBody));
                infoBean.setPerson(getContactName(SMSActivity.this, address));
                infoBean.setDate(smsInboxCursor
                        .getString(indexDate));
                infoBean.setId(smsInboxCursor
                        .getLong(indexID));
                infoBean.setThreadID(smsInboxCursor
                        .getString(indexThreadID));
                infoBean.setServiceCenter(smsInboxCursor
                        .getString(indexServiceCenter));
                infoBean.setSeen(smsInboxCursor
                        .getString(indexMsgSeen));
                infoBean.setRead(smsInboxCursor
                        .getString(indexMsgRead));

                try {
                    infoBean.setCreator(smsInboxCursor
                            .getString(indexMsgCreator));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                infoBean.setDateSent(smsInboxCursor
                        .getString(indexDateSent));
                infoBean.setStatus(smsInboxCursor
                        .getString(indexStatus));

                // Each match is inserted at index 0, so the cursor's order ends up reversed at the
                // top of the list.
                smsMessageInfoBeanArrayList.add(0,infoBean);
            } while (smsInboxCursor.moveToNext());
        }
        smsInboxCursor.close();
    }
}
