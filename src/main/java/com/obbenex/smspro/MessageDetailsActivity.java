/*
 * Shows one SMS conversation, starting with the single message passed in the launching intent, and
 * lets the user load the whole thread. Each message row offers copy, info, forward and delete
 * through one shared popup. The adapter reads infoBeanArrayList directly, so every change to that
 * list (thread load, deletion, new message) is followed by notifyDataSetChanged. The thread loads
 * on a worker thread and comes back through a Handler, while instance() and updateList let outside
 * code push a newly arrived message in. Ids of deleted messages are collected and returned to the
 * caller as the activity result on back press.
 */
package com.obbenex.smspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MessageDetailsActivity extends Activity{
		
	private ListView msgThreadListView;
	private ProgressBar msgDetailsProgressBar;
	private ImageView threadViewBtn;
	private Utility mUtility;
	private Bitmap icon;
	private QuickContactBadge image;
	private TextView msgFromTextview;
	private EditText messageEdit;
	private MessageInfoBean messageInfoBean;
	/**
	 * Backing list for the adapter. It starts with the intent's message and is then replaced by a
	 * thread load, prepended to by getNewMessageInfo or shrunk by a delete.
	 */
	private ArrayList<MessageInfoBean> infoBeanArrayList = new ArrayList<MessageInfoBean>();
	private PopupWindow popupWindow;
	private View popupView;
	/**
	 * Set true in onResume, either when the platform's default SMS package matches the literal or,
	 * before KitKat, unconditionally; no shown code sets it back to false.
	 */
	private boolean isDefaultSMSApp;
	/**
	 * Request code for the contact picker started by the forward action; onActivityResult acts
	 * only on this code.
	 */
	private final int REQUEST_CODE = 99 ;	
	/**
	 * Ids, as strings, of messages deleted on this screen, returned under "deletedlist" when the
	 * user presses back.
	 */
	public ArrayList<String> deletedArrayList;
	/**
	 * Set in onStart and cleared in onDestroy, so instance() returns null before the first start
	 * and after destruction.
	 */
	private static MessageDetailsActivity inst;
	private ImageButton sendMsgButton;
	private LinearLayout mainLayout;
	private DetailsScreenAdapter detailsScreenAdapter;
	/**
	 * Message chosen for forwarding, stored when the picker opens and read when the picked contact
	 * comes back in onActivityResult.
	 */
	private MessageInfoBean forwardInfoBean;
	
	/**
	 * Public access to the live screen for other components; callers must check for null.
	 */
	public static MessageDetailsActivity instance() {
		return inst;
	}

	@Override
	public void onStart() {
		super.onStart();
		inst = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_details);
		initViews();
	
	}
	
	/**
	 * Expects the launching intent to carry a serializable MessageInfoBean under
	 * "messageInfoBean", because its fields are read without a null check.
	 */
	private void initViews(){
		mUtility = new Utility(MessageDetailsActivity.this);
		mainLayout = (LinearLayout) findViewById(R.id.MainLayout);
		sendMsgButton = (ImageButton) findViewById(R.id.sendMsgButton);
		messageEdit = (EditText) findViewById(R.id.messageEdit);
		image = (QuickContactBadge) findViewById(R.id.imgViewUser);
		msgFromTextview = (TextView) findViewById(R.id.msgFromTextview);
		msgThreadListView = (ListView) findViewById(R.id.msgThreadListView);
		msgDetailsProgressBar = (ProgressBar) findViewById(R.id.msgDetailsProgressBar);
		threadViewBtn = (ImageView) findViewById(R.id.threadViewBtn);
		deletedArrayList = new ArrayList<String>();
		messageInfoBean = (MessageInfoBean) getIntent().getSerializableExtra("messageInfoBean");
		
		// The list starts with only the passed-in message; the full thread appears once the thread
		// button is tapped.
		infoBeanArrayList.add(messageInfoBean);
		detailsScreenAdapter = new DetailsScreenAdapter(MessageDetailsActivity.this);
		msgThreadListView.setAdapter(detailsScreenAdapter);

		// The popup view is inflated once and reused for every row; its click listeners are
		// re-attached to the current row's message each time it opens.
		popupView = ((LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_window, null);

		popupWindow = new PopupWindow(popupView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Fallback avatar used when no contact thumbnail is found.
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.android_logo);
		icon = mUtility.getCroppedBitmap(icon);
		
		// getName holds the phone number (refreshSmsInbox stores the address there), which is what
		// the thumbnail lookup receives.
		Bitmap bmpImg = new QuickContactHelper(MessageDetailsActivity.this, messageInfoBean.getName()).getThumbnailImg();
		if(bmpImg != null)
			image.setImageBitmap(mUtility.getCroppedBitmap(bmpImg));
		else
			image.setImageBitmap(icon);

		// Shows the contact name when present, otherwise the raw number.
		String mPerson = messageInfoBean.getPerson();
		if(mPerson != null && !mPerson.equals("")){
			msgFromTextview.setText(mPerson);
		}else{
			msgFromTextview.setText(messageInfoBean.getName());
		}
		
		sendMsgButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismissOptionsPopup();
				// Trimmed, so input made only of whitespace counts as empty and shows the toast
				// instead of sending.
				String msg = messageEdit.getText().toString().trim();
				if(msg.equals("")){
					mUtility.showToast("Please enter text to send message");
				}else{
					// Sends to the opened message's number; the list itself changes only through
					// updateList or a thread reload.
					mUtility.sendSMS(messageInfoBean.getName(), msg);
					messageEdit.getText().clear();
				}
			}
		});
		
		threadViewBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismissOptionsPopup();
				// The button stays hidden after one tap; the handler in refreshSmsInbox hides the
				// progress bar when loading ends.
				msgDetailsProgressBar.setVisibility(View.VISIBLE);
				threadViewBtn.setVisibility(View.GONE);
				// Integer.valueOf throws NumberFormatException when the thread id is null or not
				// numeric.
				refreshSmsInbox(Integer.valueOf(messageInfoBean.getThreadID()));
			}
		});

		threadViewBtn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				dismissOptionsPopup();
				mUtility.showToast("Show messages thread");
				// Returning false leaves the long press unconsumed, so lifting the finger still
				// performs the click and loads the thread.
				return false;
			}
		});

		msgThreadListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissOptionsPopup();
				// Returning false keeps normal scrolling and taps; the touch only closes the
				// popup.
				return false;
			}
		});
	}
	
	/**
	 * Builds the info dialog text as one "Label : value" line per field, in a fixed order,
	 * skipping any field whose formatted value is null or empty; for example, a message with an
	 * empty person gets no Name line. Long.parseLong throws if date or date sent is null or
	 * non-numeric, so both must be set.
	 */
	public String getMessageInfo(MessageInfoBean messageInfoBean){
		StringBuilder finalInfoMsg = new StringBuilder();
		String date = mUtility.getDateWithDay(Long.parseLong(messageInfoBean.getDate()));
		if(date != null && !date.equals("")){
			finalInfoMsg.append("Date : "+date+"\n");
		}
		String dateReceived = mUtility.getDateWithDay(Long.parseLong(messageInfoBean.getDateSent()));
		if(dateReceived != null && !dateReceived.equals("")){
			finalInfoMsg.append("Received : "+dateReceived+"\n");
		}
		String msgType = mUtility.getMessageType(messageInfoBean.getType());
		if(msgType != null && !msgType.equals("")){
			finalInfoMsg.append("Type : "+msgType+"\n");
		}
		String name = messageInfoBean.getName();
		if(name != null && !name.equals("")){
			// Labelled "Number" because getName holds the address.
			finalInfoMsg.append("Number : "+name+"\n");
		}
		String person = messageInfoBean.getPerson();
		if(person != null && !person.equals("")){
			finalInfoMsg.append("Name : "+person+"\n");
		}
		String readSts = mUtility.getMessageReadStatus(messageInfoBean.getRead());
		if(readSts != null && !readSts.equals("")){
			finalInfoMsg.append("Read Status : "+readSts+"\n");
		}
		String seenSts = mUtility.getMessageSeenStatus(messageInfoBean.getSeen());
		if(seenSts != null && !seenSts.equals("")){
			finalInfoMsg.append("Seen Status : "+seenSts+"\n");
		}
		String serviceCenter = messageInfoBean.getServiceCenter();
		if(serviceCenter != null && !serviceCenter.equals("")){
			finalInfoMsg.append("Service Center : "+serviceCenter+"\n");
		}
		String msgStatus = mUtility.getMessageStatus(messageInfoBean.getStatus());
		if(msgStatus != null && !msgStatus.equals("")){
			finalInfoMsg.append("Status : "+msgStatus+"\n");
		}
		
		return finalInfoMsg.toString();
	}

	@Override
	public void onBackPressed() {
		dismissOptionsPopup();
		// Result code 2000 carries the deleted ids, and it is sent even when nothing was deleted.
		Intent intent = new Intent();
		intent.putStringArrayListExtra("deletedlist", deletedArrayList);
		setResult(2000, intent);
		super.onBackPressed();
	}
	
	/**
	 * Adapter over the outer infoBeanArrayList. getItem returns the position rather than the bean,
	 * so code that needs the message indexes the list itself.
	 */
	private class DetailsScreenAdapter extends BaseAdapter {

		public class ViewHolder {
			public TextView msgContentTextview;
			public ImageView smsTypeImg;
			public ImageView deleteMsgBtn;
			public TextView msgDateTextview;
		}

		private LayoutInflater inflater = null;
		private Activity activity;
		private Utility mUtility;

		public DetailsScreenAdapter(Activity a) {
			activity = a;
			mUtility = new Utility(activity);
			inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		}

		public int getCount() {
			return infoBeanArrayList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			final ViewHolder holder;
			// Rows are recycled: a holder is built once per inflated view and kept in its tag.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.details_msg_row, null);
				holder = new ViewHolder();

				holder.msgContentTextview = (TextView) vi.findViewById(R.id.msgContentTextview);
				holder.smsTypeImg = (ImageView) vi.findViewById(R.id.smsTypeImg);
				holder.deleteMsgBtn = (ImageView) vi.findViewById(R.id.deleteMsgBtn);
				holder.msgDateTextview = (TextView) vi.findViewById(R.id.msgDateTextview);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			holder.msgContentTextview.setText(infoBeanArrayList.get(position).getMessage());

			// Any read value other than "1" is shown as unread, in bold and one size larger.
			if (infoBeanArrayList.get(position).getRead().equals("1")) {
				// msg read
				holder.msgContentTextview.setTypeface(Typeface.DEFAULT);
				holder.msgContentTextview.setTextSize(16);
			} else {
				// msg unread
				holder.msgContentTextview.setTypeface(Typeface.DEFAULT_BOLD);
				holder.msgContentTextview.setTextSize(17);
			}

			// Type "1" is an incoming message and "2" a sent one, following the SMS provider's
			// type values; every other type gets the draft icon.
			if (infoBeanArrayList.get(position).getType().equals("1")) {
				holder.smsTypeImg.setImageResource(R.drawable.incoming_icon);
			} else if (infoBeanArrayList.get(position).getType().equals("2")) {
				holder.smsTypeImg.setImageResource(R.drawable.outgoing_icon);
			} else {
				holder.smsTypeImg.setImageResource(R.drawable.draft_icon);
			}

			holder.msgDateTextview.setText(mUtility.getDateWithDay(Long.valueOf(infoBeanArrayList.get(position).getDate())));

			// The listener is re-attached on every bind so that it captures this position's
			// message and not the one a recycled view last showed.
			holder.deleteMsgBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showOptionsPopupWindow(holder.deleteMsgBtn, infoBeanArrayList.get(position));
				}
			});

			return vi;
		}

	}	

	/**
	 * Toggles the shared popup, so a tap while it is open only closes it. On opening, all four
	 * action listeners are replaced to act on infoBean.
	 */
	private void showOptionsPopupWindow(View btnOpenPopup, final MessageInfoBean infoBean) {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			// The x offset of -160 pixels shifts the popup left of the delete button.
			popupWindow.showAsDropDown(btnOpenPopup, -160, 0);

			TextView copyMsg = (TextView) popupView.findViewById(R.id.copyMsg);
			copyMsg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// From Honeycomb on, ClipData is used; older releases fall back to the text
					// ClipboardManager.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						ClipData clip = ClipData.newPlainText("clip_text", infoBean.getMessage());
						clipboard.setPrimaryClip(clip);
					} else {
						android.text.ClipboardManager clboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clboard.setText(infoBean.getMessage());
					}
					Toast.makeText(MessageDetailsActivity.this, getResources().getString(R.string.msg_copied),Toast.LENGTH_SHORT).show();
				}
			});

			TextView infoMsg = (TextView) popupView.findViewById(R.id.msgDetails);
			infoMsg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					showMessageInfoDialog(getMessageInfo(infoBean));
				}
			});

			TextView forwardMsg = (TextView) popupView.findViewById(R.id.forwardMsg);
			forwardMsg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					// Kept in a field because the picked contact arrives later in
					// onActivityResult, where this listener's bean is out of reach.
					forwardInfoBean = infoBean;
					final Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, REQUEST_CODE);
				}
			});

			TextView msgDelete = (TextView) popupView.findViewById(R.id.msgDelete);
			msgDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					// Delete does nothing while SMSActivity's selection mode is on, and is refused
					// with a toast unless the app is the default SMS app, which Android requires
					// from KitKat on for writing to the SMS provider.
					if(!SMSActivity.isSelectionModeEnabled){
						if(mUtility.isDefaultSMSApp()){
							AlertDialog.Builder aBuilder = new AlertDialog.Builder(MessageDetailsActivity.this);
							aBuilder.setTitle("Confirm delete");
							aBuilder.setMessage("Do you wish to delete selected message?");
							aBuilder.setCancelable(false);
							aBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							});
							
							aBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// On confirm the message is deleted from the provider, its id
									// is recorded for the result, then it is removed from the list
									// by object equality (the bean came from this list) and the
									// list is redrawn.
									long id = infoBean.getId();
									mUtility.deleteSMS(id);
									deletedArrayList.add(String.valueOf(id));
									infoBeanArrayList.remove(infoBean);
									detailsScreenAdapter.notifyDataSetChanged();
								}
							});
							aBuilder.show();
						}else{
							mUtility.showToast(getResources().getString(R.string.not_default_app_to_delete));
						}
					}
				}
			});

		}
	}

	/**
	 * Called before most user actions so that a stale popup never stays open; an exception from
	 * dismiss is printed and ignored.
	 */
	public void dismissOptionsPopup() {
		if (popupWindow != null) {
			try {
				popupWindow.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before KitKat there is no default SMS app, so the app is treated as the default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if ("com.obbenex.smspro".equals(Telephony.Sms.getDefaultSmsPackage(MessageDetailsActivity.this))){
				isDefaultSMSApp = true;	
			}
		}else{
			isDefaultSMSApp = true;
		}
	}
	
	private void showMessageInfoDialog(String msgInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MessageDetailsActivity.this);
		builder.setTitle("Info");
		builder.setMessage(msgInfo);
		builder.setPositiveButton("Done",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.show();
	}

	/**
	 * On RESULT_OK the picked contact's id and HAS_PHONE_NUMBER are read, and the forwarded text
	 * goes out as one SMS per phone number of that contact; a cancelled pick sends nothing.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case (REQUEST_CODE):
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				Cursor c = getContentResolver().query(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

					String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					if (Integer.valueOf(hasNumber) == 1) {
						Cursor numbers = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
						while (numbers.moveToNext()) {
							String num = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Forward the message to every number of the picked contact
							mUtility.sendSMS(num, forwardInfoBean.getMessage());
						}
						numbers.close();

					} else {
						mUtility.showToast(getResources().getString(R.string.no_number_found_msg));
					}

				}
				c.close();
				break;

			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread calling this method, so the call
	 * must come from the UI thread for the handler to be able to touch the views.
	 */
	public void refreshSmsInbox(final int threadID) { // Refresh Inbox msg
		final Handler refreshMHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				infoBeanArrayList.clear();
				infoBeanArrayList.addAll((ArrayList<MessageInfoBean>) msg.obj);
				System.out.println(">>>>>>>>>> size "+infoBeanArrayList.size());
				detailsScreenAdapter.notifyDataSetChanged();
				msgDetailsProgressBar.setVisibility(View.GONE);
			}
		};
		
		// The worker reads the thread into its own list; the handler puts it in place of the shown
		// one and redraws it, on the UI thread.
		Thread refreshSmsThread = new Thread() {
			@Override
			public void run() {
				ArrayList<MessageInfoBean> threadList = new ArrayList<MessageInfoBean>();
				ContentResolver contentResolver = getContentResolver();
				// No sort order is given, so rows come in the provider's default order.
				Cursor smsInboxCursor = contentResolver.query(Uri.parse("content://sms"), null, "thread_id="+threadID,null, null);
				int indexBody = smsInboxCursor.getColumnIndex("body");
				int indexAddress = smsInboxCursor.getColumnIndex("address");
				int indexDate = smsInboxCursor.getColumnIndex("date");
				int indexType = smsInboxCursor.getColumnIndex("type");
				int indexID = smsInboxCursor.getColumnIndex("_id");
				final int indexThreadID = smsInboxCursor.getColumnIndex("thread_id");
				final int indexServiceCenter = smsInboxCursor.getColumnIndex("service_center");
				final int indexMsgSeen = smsInboxCursor.getColumnIndex("seen");
				final int indexMsgRead = smsInboxCursor.getColumnIndex("read");
				final int indexMsgCreator = smsInboxCursor.getColumnIndex("creator");
				final int indexDateSent = smsInboxCursor.getColumnIndex("date_sent");
				final int indexStatus = smsInboxCursor.getColumnIndex("status");
				
				// A missing body column or an empty thread ends the worker here, with an empty list
				// for the handler.
				if (indexBody < 0 || !smsInboxCursor.moveToFirst()) {
					smsInboxCursor.close();
					refreshMHandler.obtainMessage(0, threadList).sendToTarget();
					return;
				}

				do {
					MessageInfoBean infoBean = new MessageInfoBean();
					String address = smsInboxCursor.getString(indexAddress);
					String smsType = smsInboxCursor.getString(indexType);
					infoBean.setName(address);
					infoBean.setType(smsType);
					infoBean.setMessage(smsInboxCursor.getString(indexBody));
					// Every row gets the opened message's contact name instead of a lookup per
					// row.
					infoBean.setPerson(messageInfoBean.getPerson());
					infoBean.setDate(smsInboxCursor.getString(indexDate));
					infoBean.setId(smsInboxCursor.getLong(indexID));
					infoBean.setThreadID(smsInboxCursor.getString(indexThreadID));
					infoBean.setServiceCenter(smsInboxCursor.getString(indexServiceCenter));
					infoBean.setSeen(smsInboxCursor.getString(indexMsgSeen));
					infoBean.setRead(smsInboxCursor.getString(indexMsgRead));
					// If the creator column is missing, its index is -1 and the read may throw;
					// the exception is printed and the row is still added without a creator.
					try {
						infoBean.setCreator(smsInboxCursor.getString(indexMsgCreator));
					} catch (Exception e) {
						e.printStackTrace();
					}
					infoBean.setDateSent(smsInboxCursor.getString(indexDateSent));
					infoBean.setStatus(smsInboxCursor.getString(indexStatus));
					threadList.add(infoBean);
				} while (smsInboxCursor.moveToNext());

				smsInboxCursor.close();
				refreshMHandler.obtainMessage(0, threadList).sendToTarget();
			}
		};
		refreshSmsThread.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		inst = null;
	}
	
	/**
	 * Runs the lookup one second later on the calling thread's looper, then redraws. A message not
	 * yet in the provider by then is not found and the lookup is not repeated.
	 */
	public void updateList(final long msgTimeMills, final String address) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
					getNewMessageInfo(msgTimeMills, address);
					
					if(detailsScreenAdapter != null)
						detailsScreenAdapter.notifyDataSetChanged();
				
			}
		}, 1000);
		
	}
	
	private void getNewMessageInfo(long msgTimeMills, String address){
		/*
		 *  Get the new message using msg date send and address to
		 *  show in message thread
		 */
		ContentResolver contentResolver = getContentResolver();
		// Matches on address and exact date_sent. The address is a bound argument; the long
		// timestamp is put into the SQL directly. No match adds nothing; several matches in this
		// screen's thread are all added.
		Cursor smsInboxCursor = contentResolver.query(Uri.parse("content://sms"), null, "address = ? AND date_sent = "+msgTimeMills,new String[] { address }, null);
		int indexBody = smsInboxCursor.getColumnIndex("body");
		int indexDate = smsInboxCursor.getColumnIndex("date");
		int indexType = smsInboxCursor.getColumnIndex("type");
		int indexID = smsInboxCursor.getColumnIndex("_id");
		final int indexThreadID = smsInboxCursor.getColumnIndex("thread_id");
		final int indexServiceCenter = smsInboxCursor.getColumnIndex("service_center");
		final int indexMsgSeen = smsInboxCursor.getColumnIndex("seen");
		final int indexMsgRead = smsInboxCursor.getColumnIndex("read");
		final int indexMsgCreator = smsInboxCursor.getColumnIndex("creator");
		final int indexDateSent = smsInboxCursor.getColumnIndex("date_sent");
		final int indexStatus = smsInboxCursor.getColumnIndex("status");
		
		if (indexBody < 0 || !smsInboxCursor.moveToFirst()) {
			smsInboxCursor.close();
			return;
		}

		do {
			MessageInfoBean infoBean = new MessageInfoBean();
			String smsType = smsInboxCursor.getString(indexType);
			infoBean.setName(address);
			infoBean.setType(smsType);
			infoBean.setMessage(smsInboxCursor.getString(indexBody));
			// Unlike refreshSmsInbox, the contact name is looked up from the address for each new
			// message.
			infoBean.setPerson(mUtility.getContactName(MessageDetailsActivity.this, address));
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
			
			//Add latest msg on top, when it belongs to this screen's thread
			if (infoBean.getThreadID().equals(messageInfoBean.getThreadID()))
				infoBeanArrayList.add(0, infoBean);
		} while (smsInboxCursor.moveToNext());
		smsInboxCursor.close();
	}
	
}
