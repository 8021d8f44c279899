/*
 * Shows the user's friends from the local contact store in a list that can be filtered by typed
 * text and sorted by name, last login or Yak ID. It also lets the user add, rename, delete, block
 * or unblock a friend, and invite someone from the phone's address book by SMS or email. The list
 * is backed by a ContactPeer cursor held in the cursor field. refreshList builds a new adapter
 * around a fresh cursor, while requeryCursor swaps a new cursor into the existing adapter; both
 * read the shared sortby, sortAsc and currentFilterBy fields. Background tasks and a broadcast
 * receiver ask for a refresh by posting to handler through updateCurrentViewFromAnotherThread, so
 * the cursor swap runs on the thread that owns the handler.
 */
package com.lordetra.android.yakchat.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.yakchat.AddFriendActivity;
import com.lordetra.android.yakchat.BaseActivityActions;
import com.lordetra.android.yakchat.BaseTridingoActivity;
import com.lordetra.android.yakchat.MainActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.TaskResult;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.UserTask;
import com.lordetra.android.yakchat.adapter.ContactsAdapter;
import com.lordetra.android.yakchat.api.CC_Record;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.service.BlockFriendTask;
import com.lordetra.android.yakchat.service.DeleteFriendTask;
import com.lordetra.android.yakchat.settings.BrowserPrefActivity;
import com.lordetra.android.yakchat.ui.DoubleClickProtectionOnClickListener;
import com.lordetra.android.yakchat.ui.LoadImagesTaskManager;
import com.lordetra.android.yakchat.ui.ToolbarManager;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.ImageViewLoaderHelper;
import com.lordetra.android.yakchat.utils.MessageHelper;
import com.lordetra.android.yakchat.utils.TextUtils;

import java.util.ArrayList;

public class ContactsActivity extends BaseTridingoActivity implements
		AdapterView.OnItemLongClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
	 * onCreate and after destruction.
	 */
	private static ContactsActivity myself = null;
	/**
	 * ADD_KNOWN_ID and SEND_INVITE are the positions 0 and 1 of the "Choose contact" list built in
	 * initToolbarMain, so that list's order must match them.
	 */
	public static final int ADD_KNOWN_ID = 0;
	public static final int SEND_INVITE = 1;
	public static final int DIALOG_RENAME_CONTACT = 2;
	/**
	 * Request code for the phone contact picker, launched from both the options menu and the
	 * toolbar; onActivityResult acts only on this code.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;

	public static ContactsActivity getInstance() {
		return myself;
	}

	/**
	 * The worker thread only posts a message. handleMessage never reads the bundle, so its entry
	 * carries no data, and the refresh itself runs on the handler's thread.
	 */
	public void updateCurrentViewFromAnotherThread() {
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				Bundle bundle = new Bundle();

				Log.d("YakChat", "updateCurrentView called in contactsActivity");
				bundle.putString("nothing", "nothing");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * A Handler built without a Looper argument binds to the looper of the thread constructing the
	 * activity, so the cursor change below runs there. Messages that arrive before refreshList has
	 * created an adapter are dropped.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("YakChat", "Asked to refresh Contacts list screen.... ");
			if (contactsAdapter != null) {
				requeryCursor();
				contactsAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Reruns the query with the current sort column, filter and direction, and hands the new
	 * cursor to the existing adapter. Unlike refreshList, it keeps the same adapter on the list.
	 */
	private void requeryCursor() {
		cursor = contactPeer.getSelectedFriendsCursor(sortby, currentFilterBy,
				sortAsc);
		if (contactsAdapter != null) {
			contactsAdapter.changeCursor(cursor);
		}
	}

	/**
	 * This Static class is used to create a UserTask Thread
	 * 
	 */
	private static class AddFriendTask extends UserTask<Object, Void, TaskResult<CC_Record>> {
		/**
		 * The activity this task reports to: it shows and stops the progress dialog and receives
		 * the outcome through processAddFriendResult.
		 */
		private ContactsActivity mContext;

		public AddFriendTask(ContactsActivity addFriendActivity) {
			mContext = addFriendActivity;
		}

		public AddFriendTask(ContactsActivity addFriendActivity,
				String progressMessage) {
			mContext = addFriendActivity;
		}

		@Override
		public void onPreExecute() {
			mContext.showProgressDialog("Adding friend. Please Wait ...");
		}

		@Override
		public void onPostExecute(TaskResult<CC_Record> result) {
			// A cancelled task does nothing here, not even stopping the progress dialog. On
			// success the returned record is stored locally, and processAddFriendResult then
			// receives a null exception, which it ignores.
			if (!isCancelled()) {
				mContext.stopProgress();
				if (result != null) {
					// A failed call has no record: only its exception is reported.
					if (result.getException() == null) {
					ContactPeer contactPeer = new ContactPeer(mContext);
					contactPeer.addContact(result.getResult(), 0, false);
					boolean succeeded = false;
					if(result.getResult().getStatus().equals("E")){
						succeeded = true;
					}
					}
					mContext.processAddFriendResult(result.getException());
				}
			}
		}

		@Override
		public TaskResult<CC_Record> doInBackground(Object... params) {
			TaskResult<CC_Record> result = null;
			try {
				Context context = (Context) params[0];
				String friendYakId = (String) params[1];
				String friendYakName = (String) params[2];
				String friendId = params[3].toString();

				CC_Record res = UserActions.addFriend(friendYakId,
						friendYakName, friendId, context);
				// After the server call, a sync is sent and RECEIVED_MESSAGE_UPDATE_CONTACTS is
				// broadcast. While mReceiver is registered, that broadcast makes the list refresh.
				UserActions.sendSyncMessageWrapper(context,false);
				Intent intent = new Intent("RECEIVED_MESSAGE_UPDATE_CONTACTS");
				mContext.getApplicationContext().sendBroadcast(intent);
				result = new TaskResult<CC_Record>().result(res);
			} catch (Exception e) {
				result = new TaskResult<CC_Record>(e);
			}

			return result;
		}
	}

	// Simple class to make task for Rename Friend Function
	private static class RenameFriendTask extends UserTask<Object, Void, TaskResult<CC_Record>> {
		private ContactsActivity mContext;

		public RenameFriendTask(ContactsActivity addFriendActivity) {
			mContext = addFriendActivity;
		}

		public RenameFriendTask(ContactsActivity addFriendActivity,
				String progressMessage) {
			mContext = addFriendActivity;
		}

		@Override
		public void onPreExecute() {
			mContext.showProgressDialog("Renaming friend. Please Wait ...");
		}

		@Override
		public void onPostExecute(TaskResult<CC_Record> result) {
			// Same flow as AddFriendTask: the returned record is stored through addContact, and
			// any exception goes to processAddFriendResult.
			if (!isCancelled()) {
				mContext.stopProgress();
				if (result != null) {
					if (result.getException() == null) {
					ContactPeer contactPeer = new ContactPeer(mContext);
					contactPeer.addContact(result.getResult(), 0, false);
					}
					mContext.processAddFriendResult(result.getException());
				}
			}
		}

		@Override
		public TaskResult<CC_Record> doInBackground(Object... params) {
			TaskResult<CC_Record> result = null;
			try {
				Context context = (Context) params[0];
				String friendYakId = (String) params[1];
				String friendYakName = (String) params[2];
				String friendId = params[3].toString();
				String newFriendYakName = params[4].toString();

				CC_Record res = UserActions.renameFriend(friendYakId,
						friendYakName, friendId, context, newFriendYakName);
				UserActions.sendSyncMessageWrapper(context,false);
				Intent intent = new Intent("RECEIVED_MESSAGE_UPDATE_CONTACTS");
				mContext.getApplicationContext().sendBroadcast(intent);
				result = new TaskResult<CC_Record>().result(res);
			} catch (Exception e) {
				result = new TaskResult<CC_Record>(e);
			}
			return result;
		}
	}

	public static final int ADDRESS_BOOK_SEARCH = 1;

	/**
	 * mContext is the base context, used for ContactPeer, views and contact writes. context is the
	 * activity itself, used to build dialogs, which need an activity window.
	 */
	private Context mContext = null;
	private Context context = null;
	private ListView contactsList = null;
	EditText contactFilter = null;
	ImageView clearFilter = null;
	/**
	 * Sort column and direction passed to getSelectedFriendsCursor; the default is name ascending.
	 */
	public String sortby = "name";
	public String sortAsc = "ASC";

	private ContactsAdapter contactsAdapter = null;
	private ContactPeer contactPeer = null;
	private Cursor cursor = null;
	/**
	 * Reused in onActivityResult for the phone lookup and then for the email lookup, and closed
	 * after each one.
	 */
	private Cursor cursor2 = null;
	private ToolbarManager toolBarManager = null;
	private AlertDialog.Builder builder = null;

	private ImageView avatarView = null;
	private Dialog sendInviteDialog = null;

	private MainActivity mainActivity = null;
	/**
	 * Remembers the last filter given to refreshList, so requeryCursor reruns the same filtered
	 * query.
	 */
	private String currentFilterBy = "";

	View.OnClickListener clearListener = new View.OnClickListener() {
		public void onClick(View v) {
			contactFilter.setText("");
		}
	};
	/**
	 * Registered in onResume and unregistered in onDestroy. It reacts only to the
	 * RECEIVED_MESSAGE_UPDATE_CONTACTS action that the add and rename tasks broadcast.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context _context, Intent _intent) {
			if ((_intent != null)
					&& ("RECEIVED_MESSAGE_UPDATE_CONTACTS".equals(_intent
							.getAction()))) {

				Log.v("YakChat",
						getClass().getSimpleName()
								+ " ContactReceiver onReceive :"
								+ _intent.getExtras());

				rebuildContactsAdapter();
			}
		}
	};

	protected void rebuildContactsAdapter() {
		this.updateCurrentViewFromAnotherThread();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Published early so that getInstance callers, including the block button, can reach this
		// screen while it exists.
		myself = this;
		int width = this.getResources().getDisplayMetrics().widthPixels;
		int height = this.getResources().getDisplayMetrics().heightPixels;
		int smallerDimension = width < height ? width : height;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		setContentView(R.layout.content_friends);

		mContext = this.getBaseContext();
		context = this;

		contactPeer = new ContactPeer(mContext);
		contactsList = (ListView) findViewById(android.R.id.list);
		contactFilter = (EditText) findViewById(R.id.find_contact);
		// The watcher is attached before any cursor exists; onCreate sets no text, so the first
		// list load happens in onResume.
		contactFilter.addTextChangedListener(filterTextWatcher);
		clearFilter = (ImageView) findViewById(R.id.clearedit);
		clearFilter.setOnClickListener(clearListener);

		// Both the toolbar manager and mainActivity use the parent activity; the cast assumes a
		// non-null parent is a MainActivity.
		toolBarManager = new ToolbarManager(getParent());

		mainActivity = (MainActivity) getParent();
		contactsList.setOnItemLongClickListener(this);
		// One builder is shared by the sort menu, which sets a new title and new items on it each
		// time before creating the dialog.
		builder = new AlertDialog.Builder(this);
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each text change closes the current cursor and rebuilds the list with the whole
			// field text as the filter. For example, typing "ab" runs two queries, filtered by "a"
			// and then by "ab".
			contactPeer.closeConnection(cursor);
			refreshList(s.toString(), sortAsc);
			startManagingCursor(cursor);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}

	};

	/**
	 * itemId is treated as a contact id. Callers invoke this directly, so each call builds a new
	 * dialog rather than reusing a cached one; the ids of the base screen's showDialog calls, which
	 * are no contact, go to the base.
	 */
	@Override
	protected Dialog onCreateDialog(int itemId) {
		// When the id matches no contact, the base class builds the dialog instead.
		final Contact contactToRename = contactPeer.getContactById(itemId);
		if (contactToRename == null) return super.onCreateDialog(itemId);
		
		LinearLayout layout = new LinearLayout(mContext);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 0, 10, 0);
	
		final EditText nameInput = new EditText(mContext);
		final EditText yakIdInput = new EditText(mContext);
		TextView labelYakId = new TextView(mContext);
		labelYakId.setText("Yak ID :");
		layout.addView(labelYakId);

		yakIdInput.setSingleLine();
		yakIdInput.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The Yak ID is shown but disabled, so the user edits only the name.
		yakIdInput.setText(contactToRename.getYid());
		 yakIdInput.setFocusable(true);
		 yakIdInput.setEnabled( false );
		 yakIdInput.setClickable( true );
		layout.addView(yakIdInput);
		TextView labelName = new TextView(mContext);
		labelName.setText("Name :");
		layout.addView(labelName);

		nameInput.setSingleLine();
		nameInput.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		nameInput.setText(contactToRename.getName());
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(60); // Filter to 60
		// characters
		nameInput.setFilters(filters);
		layout.addView(nameInput);

		/*
		 * The function that is called on click of 'Save'.
		 */
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setMessage("Rename Contact:").setView(layout)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			// Validation runs in order: Yak ID, then name. When a field is empty, an alert is
			// shown, and its Ok builds a fresh dialog through onCreateDialog(itemId). That reloads
			// the contact, so the fields show the stored values, not what was typed.
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable yakId = yakIdInput.getText();

				Editable name = nameInput.getText();
				if (TextUtils.isEmpty(yakId)) {
					// Display alert
					AlertDialog alertDialog = new AlertDialog.Builder(
							context).setTitle("YakId required")
							.setMessage("YakId field must be completed.")
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									onCreateDialog(itemId)
									.show();
								}
							}).show();

				} else {
					if (TextUtils.isEmpty(name)) {
						// Display alert
						AlertDialog alertDialog = new AlertDialog.Builder(
								context)
								.setTitle("Name required")
								.setMessage(
										"Name field must be completed.")
										.setPositiveButton(
												"Ok",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														onCreateDialog(
																itemId)
																.show();
													}
												})
												.show();
					} else {
						/*
						 * This is when user changed his YakId. Adding new friend to contact
						 * list
						 */
						if (!contactToRename.getYid().equals(
								yakIdInput.getText().toString()
								.trim())) {
							// A Yak ID that differs from the stored one after trimming is added as
							// a new friend, with no progress message; the old contact is left as
							// it is.
							executeAddFriend(yakIdInput.getText()
									.toString().trim(), nameInput
									.getText().toString().trim(),
									null);

						} else if (contactToRename.getYid().equals(
								yakIdInput.getText().toString()
								.trim())
								&& !contactToRename.getName()
								.equals(nameInput.getText()
										.toString().trim())) {
							// The name is set before the task is built, so getName below already
							// passes the new name.
							contactToRename.setName(nameInput
									.getText().toString()
									.trim());

							/*
							 * Rename the contact and send the new name to the server.
							 */
							RenameFriendTask renameFriendTask = new RenameFriendTask(
									ContactsActivity.this);
							renameFriendTask
							.execute(
									ContactsActivity.this,
									contactToRename
									.getYid(),
									contactToRename
									.getName(),
									contactToRename
									.getId(),
									nameInput
									.getText()
									.toString()
									.trim());
							// The new name is written to the local store right away, without
							// waiting for the server reply, and a list refresh is then posted.
							// When neither the Yak ID nor the name changed, Save does nothing.
							contactToRename
							.update(mContext);
							rebuildContactsAdapter();
						}
					}
				}
			}
		})

		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
			}
		}).create();
		return dialog;
	}

	/**
	 * A Yak ID that is already stored never reaches the server task here. A soft-deleted contact
	 * is revived locally by isUserDeleted with no alert; a live one triggers an "already exists"
	 * alert naming it.
	 */
	private void executeAddFriend(String frYid, String frName, String from) {
		AddFriendTask addFriendTask;
		if (from == null) {
			addFriendTask = new AddFriendTask(this);
		} else {
			addFriendTask = new AddFriendTask(this, from);
		}

		ContactPeer contactPeer = new ContactPeer(mContext);
		Contact contact = null;

		contact = contactPeer.getContactByYID(frYid);

		if (contact == null) {
			contact = contactPeer.getContactByYID(frYid);
			long friend_id;
			// A new row is inserted locally first, and its returned row id goes to the task as the
			// friend id. The status is "themselves" when the Yak ID equals the signed-in user's
			// own Yak ID; otherwise it is active.
			if (contact == null) {
				contact = new Contact();
				// Trim the buffers
				frYid = frYid.trim();
				frName = frName.trim();

				contact.setYid(frYid);
				contact.setName(frName);
				if (frYid
						.equals(AuthenticationUtils.getAuthenticationContext().userYakId)) {
					contact.setStatusThemselves();
				} else {
					contact.setStatusActive();
				}
				contact.setDeleted(0);

				friend_id = contact.insert(mContext);

				addFriendTask.execute(this, frYid, frName, String
						.valueOf(friend_id));
			} else {
				if (!isUserDeleted(contact)) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							this)
							.setTitle(null)
							.setMessage(
									"User with this Name already exists")
									.setNeutralButton(
											"Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dlg,
														int sumthin) {
												}
											}).show();
				}
			}
		} else {
			if (!isUserDeleted(contact)) {

				AlertDialog alertDialog = new AlertDialog.Builder(
						this)
						.setTitle(null)
						.setMessage(
								"The Yak ID already exists in your contact list under name '"
										+ contact.getName()
										+ "'")
										.setNeutralButton(
												"Ok",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dlg,
															int sumthin) {
													}
												}).show();

			}
		}

	}

	/**
	 * Has a side effect: a contact whose deleted flag is 1 is set back to 0 and saved before true
	 * is returned. Any other value returns false and leaves the contact unchanged.
	 */
	private Boolean isUserDeleted(Contact contact) {
		Boolean answer = false;
		if (contact.getDeleted() == 1) {
			contact.setDeleted(0);
			contact.update(mContext);
			answer = true;
		}
		return answer;
	}

	/**
	 * Only failures are acted on; a null exception, which means success, does nothing.
	 */
	public void processAddFriendResult(Throwable exception) {
		if (exception != null) {
			BaseActivityActions.handleException(exception,this.getHandler(), this);
		}
	}

	/**
	 * Builds a new adapter and sets it on the list on every call, replacing the previous one. The
	 * cursor field, and with it requeryCursor's query, now follows this filter.
	 */
	public void refreshList(String filterby, String sortAsc) {
		currentFilterBy = filterby;
		cursor = contactPeer
				.getSelectedFriendsCursor(this.sortby, filterby, sortAsc);
		stopManagingCursor(cursor);
		startManagingCursor(cursor);

		contactsAdapter = new ContactsAdapter(mContext, context, cursor, this);

		contactsList.setAdapter(contactsAdapter);
		contactsAdapter.notifyDataSetChanged();

	}

	public void refreshAfterAddingContact() {
		updateCurrentViewFromAnotherThread();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contacts_menu, menu);
		return true;
	}

	/**
	 * Only attaches a browser intent for the url to the preference, which opens it when tapped;
	 * nothing is launched here.
	 */
	private void startBrowserActivity(Preference preference, String url) {
		Intent browserIntent = new Intent(this, BrowserPrefActivity.class);
		browserIntent.putExtra("url", url);
		preference.setIntent(browserIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch returns true, including items that match none of the ids.
		if (item.getItemId() == R.id.help) {
			Intent helpIntent = new Intent(this, BrowserPrefActivity.class);
			helpIntent.putExtra("url",
					"http://www.messenger.example/androidfaq.html");
			startYakActivity(helpIntent);
		} else if (item.getItemId() == R.id.sort) {
			final String[] items = getResources().getStringArray(R.array.sortbyArray);

			builder.setTitle(getString(R.string.sort_by_label));
			builder.setItems(items, new DialogInterface.OnClickListener() { //onClick of Sort by list
				public void onClick(DialogInterface dialog, int item) {
					// The tapped position is compared with the Constants sort values, so the order
					// of sortbyArray must match them. A position with no matching case changes
					// nothing.
					switch (item) {
					case Constants.SORT_BY_NAME:
						Toast.makeText(getApplicationContext(), items[item],
								Toast.LENGTH_SHORT).show();
						// Each sort choice clears the filter in the list query. Sorting by last
						// login always uses DESC so the most recent appear first, while the other
						// choices use ASC. sortAsc keeps the order for the later refreshes.
						sortby = "name";
						sortAsc = "ASC";
						refreshList("", sortAsc);
						break;
					case Constants.SORT_BY_LASTACCESS:
						Toast.makeText(getApplicationContext(), items[item],
								Toast.LENGTH_SHORT).show();
						sortby = "lastLogin";
						sortAsc = "DESC";
						refreshList("", sortAsc);
						break;
					case Constants.SORT_BY_YAKID:
						Toast.makeText(getApplicationContext(), items[item],
								Toast.LENGTH_SHORT).show();
						sortby = "yid";
						sortAsc = "ASC";
						refreshList("", sortAsc);
						break;
					}
				}
			});
			AlertDialog dialogOpt = builder.create();
			dialogOpt.show();
		} else if (item.getItemId() == R.id.newchat) {
			// Starts a new message with an empty recipient list.
			ArrayList<Integer> friendsIds = new ArrayList<Integer>();
			MessageHelper.newMessage(mContext, friendsIds);
		} else if (item.getItemId() == R.id.invitefromphonebook) {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
					Contacts.CONTENT_URI);
			this.startYakActivityForResult(contactPickerIntent,
					CONTACT_PICKER_RESULT);
		}
		return true;
	}

	/**
	 * Each preview builds its own task manager and dialog; tapping the image closes the dialog.
	 */
	private void makePreviewPhoto(String userId, String userYid) {
		LoadImagesTaskManager loadImagesTaskManager = new LoadImagesTaskManager();

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layoutPreviewAvatar = layoutInflater.inflate(
				R.layout.avatar_preview, null);
		final Dialog previewAvatarDialog = new Dialog(context);
		previewAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		previewAvatarDialog.setContentView(layoutPreviewAvatar);

		ImageView avatar = (ImageView) previewAvatarDialog
				.findViewById(R.id.preview_image);
		ImageViewLoaderHelper.loadUserAvatar(avatar, userId, userYid,
				loadImagesTaskManager, true, context);

		avatar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				previewAvatarDialog.dismiss();
			}
		});

		previewAvatarDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		initToolbarMain();

		// Once the app resumes...load the list of friends based on default criteria
		if (cursor == null) {
			// The cursor is null only until the first load, so later resumes keep the current
			// list, sort and filter instead of reloading them.
			refreshList("", sortAsc);
			// Tell the Android UI that Activity is in control of cursor for us
			startManagingCursor(cursor);
			contactFilter.setText("");
		}
		contactsList.setOnItemLongClickListener(this);
		// The receiver is registered on each resume, while onDestroy unregisters it once.
		registerReceiver(mReceiver, new IntentFilter(
				"RECEIVED_MESSAGE_UPDATE_CONTACTS"));

		System.gc();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		// myself is cleared first, so getInstance stops returning this screen before its cursor
		// and adapter are released.
		myself = null;
		contactPeer.closeConnection(cursor);
		contactsAdapter.changeCursor(null);
		unregisterReceiver(mReceiver);
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only CONTACT_PICKER_RESULT is handled. Any other code with RESULT_OK falls through the
		// switch, and a non-OK result is only logged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT:
				String userYakId = AuthenticationUtils.getAuthenticationContext().userYakId;

				String phoneNumber = null;
				String email = null;
				Uri result = data.getData();
				Log.v("YakChat", "Got a result: " + result.toString());
				// The last path segment of the picked contact's URI is its contact id, which
				// filters the Phone and Email data queries below.
				String id = result.getLastPathSegment();

				cursor2 = getContentResolver().query(
						CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
						new String[] { id }, null);
				this.startManagingCursor(cursor2);
				cursor2.moveToFirst();
				// Only the first row is read, so a contact with several numbers or addresses
				// offers just the first of each.
				if (cursor2.moveToFirst()) {
					int phoneIdx = cursor2
							.getColumnIndex(CommonDataKinds.Phone.NUMBER);
					phoneNumber = cursor2.getString(phoneIdx);
					Log.v("YakChat", "Got phone: " + phoneNumber);
				}
				cursor2.close();

				cursor2 = getContentResolver()
						.query(CommonDataKinds.Email.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID
								+ "=?", new String[] { id }, null);
				this.startManagingCursor(cursor2);
				cursor2.moveToFirst();
				if (cursor2.moveToFirst()) {
					int emailIdx = cursor2.getColumnIndex(Email.ADDRESS);
					email = cursor2.getString(emailIdx);
					Log.v("YakChat", "Got email: " + email);
				}
				cursor2.close();

				LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layoutInviteDialog = layoutInflater.inflate(
						R.layout.send_invite_dialog,
						(ViewGroup) findViewById(R.id.layout_sendinvite_dialog));
				sendInviteDialog = new Dialog(context);
				sendInviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				sendInviteDialog.setContentView(layoutInviteDialog);

				Button btnPhone = (Button) layoutInviteDialog
						.findViewById(R.id.phoneNumber);
				Button btnEmail = (Button) layoutInviteDialog
						.findViewById(R.id.email);
				Button btnCancel = (Button) layoutInviteDialog
						.findViewById(R.id.cancel);
				// Final copies let the click listeners capture the values found.
				final String userPhone = phoneNumber;
				final String userEmail = email;

				// A button whose value was not found keeps the visibility and text set by the
				// layout, with no listener attached by this code. Each invite text ends with the
				// user's own Yak ID.
				if (!TextUtils.isEmpty(phoneNumber)) {
					btnPhone.setText(phoneNumber);
					btnPhone.setVisibility(View.VISIBLE);
					btnPhone.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							sendInviteDialog.dismiss();

							Intent smsIntent = new Intent(
									Intent.ACTION_VIEW);
							smsIntent.setType("vnd.android-dir/mms-sms");
							smsIntent.putExtra("address", userPhone);
							smsIntent
							.putExtra(
									"sms_body",
									getString(R.string.invite_textMes)
									+ " "
									+ userYakId);
							startYakActivity(smsIntent);
						}
					});
				}
				if (!TextUtils.isEmpty(userEmail)) {
					btnEmail.setText(userEmail);
					btnEmail.setVisibility(View.VISIBLE);
					btnEmail.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							sendInviteDialog.dismiss();

							Intent emailIntent = new Intent(
									Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(Intent.EXTRA_EMAIL,
									new String[] { userEmail });
							emailIntent.putExtra(Intent.EXTRA_SUBJECT,
									"Yak Chat Invite..");
							emailIntent.putExtra(
									Intent.EXTRA_TEXT,
									getString(R.string.invite_textMes)
									+ " "
									+ userYakId);
							startYakActivity(Intent.createChooser(
									emailIntent, "Send mail..."));
						}
					});
				}
				btnCancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						sendInviteDialog.dismiss();
					}
				});
				sendInviteDialog.show();
				break;
			}
		} else {
			Log.v("YakChat", "Warning: activity result not ok");
		}
	}

	/**
	 * Runs on every onResume. checkToolbar comes first, then the buttons are added, and
	 * allCommandButtonsAdded must come last.
	 */
	private void initToolbarMain() {
		toolBarManager.checkToolbar();

		toolBarManager.addRightCommandButton(R.drawable.btn_new_friend,
				new DoubleClickProtectionOnClickListener() {
			@Override
			public void doClickAction(View v) {
				final String[] new_friend_items = { "Add Known Yak ID",
				"Send Invite" };

				AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle("Choose contact")
				.setItems(new_friend_items,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						// The tapped position is matched against ADD_KNOWN_ID and SEND_INVITE;
						// SEND_INVITE opens the same contact picker as the menu's phone book
						// option.
						switch (which) {
						case ADD_KNOWN_ID:
							Intent addFriendIntent = new Intent(
									v.getContext(),
									AddFriendActivity.class);
							ContactsActivity.this
							.startYakActivityForResult(
									addFriendIntent,
									Constants.REQUEST_CODE_ADD_FRIEND);
							break;
						case SEND_INVITE:
							Intent contactPickerIntent = new Intent(
									Intent.ACTION_PICK,
									Contacts.CONTENT_URI);
							ContactsActivity.this
							.startYakActivityForResult(
									contactPickerIntent,
									CONTACT_PICKER_RESULT);
							break;
						}
					}
				}).create();
				alertDialog.show();
			}
		});

		// add New Message button listener
        toolBarManager.addLeftCommandButton(R.drawable.add_chat_button,
            new DoubleClickProtectionOnClickListener() {

                @Override
                public void doClickAction(View v) {
                	MessageHelper.newMessage(mContext, new ArrayList<Integer>());
                }
            });

        // call it after all custom command buttons are added
        toolBarManager.allCommandButtonsAdded();
	}

	/**
	 * The row id is used as the contact id for every action in the dialog. The method returns
	 * false, reporting the long click as not consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
		final String[] tmpItems = this.getResources().getStringArray(R.array.contactLtouchArray);
		// One extra slot is reserved after the resource labels for "Block contact" or "Unblock
		// contact". The buttons below read items[0..2], so the resource array must hold at least
		// two entries. The slot stays null if the blocked flag is null or neither "N" nor "Y"
		// after trimming.
		String[] items = new String[tmpItems.length + 1];
		System.arraycopy(tmpItems, 0, items, 0, tmpItems.length);
		Contact selContact = contactPeer.getContactById((int) id);
		if ((selContact.getBlocked() != null)
				&& selContact.getBlocked().trim().equals("N")) {

			items[tmpItems.length] = "Block contact";
		} else if ((selContact.getBlocked() != null)
				&& selContact.getBlocked().trim().equals("Y")) {

			items[tmpItems.length] = "Unblock contact";
		}

		LayoutInflater layoutInflater = (LayoutInflater) mContext
		.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layoutContactsLongClickDialog = layoutInflater.inflate(
				R.layout.contacts_long_click_dialog,
				(ViewGroup) findViewById(R.id.contacts_long_click_dialog));
		final Dialog contactsLongClickDialog = new Dialog(context);
		contactsLongClickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		contactsLongClickDialog.setContentView(layoutContactsLongClickDialog);

		TextView contactName = (TextView) layoutContactsLongClickDialog
		.findViewById(R.id.contact_name);
		contactName.setText("Name : " + selContact.getName());
		contactName.setSingleLine(true);
		contactName.setHorizontalScrollBarEnabled(true);
		contactName.setMovementMethod(new ScrollingMovementMethod());
		contactName.refreshDrawableState();

		TextView contactYakId = (TextView) layoutContactsLongClickDialog
		.findViewById(R.id.contact_yac_id);
		contactName.setSingleLine(true);
		contactYakId.setMovementMethod(new ScrollingMovementMethod());
		contactYakId.setText("Yak ID : " + selContact.getYid());

		Button btnRename = (Button) layoutContactsLongClickDialog
		.findViewById(R.id.rename);
		btnRename.setText(items[0]);
		btnRename.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The rename dialog is built fresh here rather than through showDialog, so it
				// always reflects the stored contact.
				onCreateDialog((int) id).show();
				
				contactsLongClickDialog.dismiss();
			}
		});

		Button btnDelete = (Button) layoutContactsLongClickDialog
		.findViewById(R.id.delete);
		btnDelete.setText(items[1]);
		btnDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The contact is reloaded at click time rather than reusing selContact.
				Contact contactToDelete = contactPeer.getContactById((int) id);
				executeDeleteFriend(contactToDelete);
				// Will refresh the list only on the 'Search' option. On CLear Please
				// refresh it manually
				if (!contactFilter.getText().toString().equals("")) {
					refreshList(contactFilter.getText().toString(), sortAsc);
				}
				contactsLongClickDialog.dismiss();
			}
		});

		Button btnBlock = (Button) layoutContactsLongClickDialog
		.findViewById(R.id.block);
		btnBlock.setText(items[2]);
		btnBlock.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Contact contactToBlock = contactPeer.getContactById((int) id);
				// A stored "N" leads to doBlockFriend being true; any other trimmed value leads to
				// false.
				executeBlockFriend(contactToBlock,
						!contactToBlock.getBlocked().trim().equals("N") ? true
								: false);
				
				// Posts a refresh through the static instance instead of calling requeryCursor
				// directly.
				myself.updateCurrentViewFromAnotherThread();
				
				contactsLongClickDialog.dismiss();
			}
		});

		contactsLongClickDialog.show();

		return false;
	}

	/**
	 * The server task and the local delete are both started here. The local row is removed and the
	 * list requeried without waiting for the server reply.
	 */
	private void executeDeleteFriend(Contact contactToDelete) {
		DeleteFriendTask deleteFriendTask = new DeleteFriendTask(this);
		deleteFriendTask.execute(this, contactToDelete.getYid(),
				contactToDelete.getName(), String.valueOf(contactToDelete
						.getId()));

		contactToDelete.delete(this);

		requeryCursor();
	}

	/**
	 * The task receives the Yak ID, the name, the id as a string, the block flag and the contact's
	 * status, in that order.
	 */
	private void executeBlockFriend(Contact contactToBlock, Boolean doBlockFriend) {
		BlockFriendTask blockFriendTask = new BlockFriendTask();
		blockFriendTask.execute(this, contactToBlock.getYid(),
				contactToBlock.getName(), String.valueOf(contactToBlock.getId()),
				doBlockFriend, contactToBlock.getStatus());

		contactToBlock.setBlocked(doBlockFriend ? "N" : "Y");
		// The local row is saved and the list requeried without waiting for the task's outcome.
		contactToBlock.update(this);
		
		requeryCursor();
	}

}
