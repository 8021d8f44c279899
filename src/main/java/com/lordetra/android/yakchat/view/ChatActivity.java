package com.lordetra.android.yakchat.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetra.android.yakchat.BaseMessageActivity;
import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.adapter.ChatCursorAdapter;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.data.DataManager;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.media.MediaFunctions;
import com.lordetra.android.yakchat.listners.AttachClickListener;
import com.lordetra.android.yakchat.listners.ChatViewEditTextWatcher;
import com.lordetra.android.yakchat.listners.SendClickListener;
import com.lordetra.android.yakchat.settings.BrowserPrefActivity;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

/**
 * Shows one existing conversation, named by the "chatSID" extra, and sends what is typed into it.
 * The chat-state server reaches the open instance through getInstance() to refresh the online and
 * typing line.
 */
public class ChatActivity extends BaseMessageActivity {

	/**
	 * Set only once a chat has loaded. onDestroy clears it only if it is still this instance, so
	 * an older activity's destroy cannot wipe a newer one.
	 */
	private static ChatActivity instance = null;

	private String chatSID;
	private EditText mTextSend;
	private TextView participantsView;
	private TextView onlineStatusView;

	public static ChatActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_chat);

		chatSID = getIntent().getStringExtra("chatSID");
		chatSession = (chatSID == null) ? null : new DataManager(this).getChatByCID(chatSID);
		// Finishing here leaves chatSession, mTextSend and the views unset. The null checks in
		// setupChat, onPause, the receiver and onActivityResult cover that.
		if (chatSession == null) {
			Log.v("YakChat", "ChatActivity: no chat for chatSID " + chatSID);
			finish();
			return;
		}
		instance = this;

		participantsView = (TextView) findViewById(R.id.participants);
		onlineStatusView = (TextView) findViewById(R.id.online_status);
		participantsView.setText(chatSession.getParticipantsJoined(this));

		mTextSend = (EditText) findViewById(R.id.text_send_chat);
		// The unsent draft is kept per chat under class "CHAT_SAVE"; ChatSessionsActivity clears it
		// when the chat is deleted.
		mTextSend.setText(yakSharedPreferences.getString("CHAT_SAVE", chatSID, ""));
		mTextSend.addTextChangedListener(new ChatViewEditTextWatcher(this, mTextSend, chatSID));
		findViewById(R.id.button_attach).setOnClickListener(new AttachClickListener(this));
		updateStatusView();
	}

	/**
	 * The base binds the list to chat 0; this binds it to the opened chat and hands the new chat
	 * service (one per resume) to the send button.
	 */
	@Override
	protected void setupChat() {
		super.setupChat();
		if (chatSession == null)
			return;
		// The base cursor is closed before being replaced, so it does not stay open.
		mCursor.close();
		mCursor = fp.getMessagesByChatIdCursor(chatSession.getId());
		// Managed so the activity deactivates and closes it with its own lifecycle.
		startManagingCursor(mCursor);
		// Opening the chat marks all of its messages read.
		mMessagePeer.setReadToChatMessages(chatSession.getId());

		// Paired by index with the view ids: the column at index i fills the view at index i.
		// "text" feeds three views.
		String[] from = {"sender_yid", "text", "timestamp", "text","text"};
		int[] to = {R.id.yakname, R.id.text_entry, R.id.time, R.id.thumbnail, R.id.check};
		ChatCursorAdapter mAdapter = new ChatCursorAdapter(this, R.layout.item_chat, mCursor,
				from, to, this, chatSession.getMessagesDownloaded(), chatSession.getId(),
				chatSession, mChatService, false);
		myList = (ListView) findViewById(R.id.in);
		myList.setAdapter(mAdapter);

		Button sendButton = (Button) findViewById(R.id.button_send);
		// Rebound on every setupChat so the button uses the current chat service.
		sendButton.setOnClickListener(new SendClickListener(mChatService, mTextSend, this, chatSID));
	}

	/**
	 * Called on the chat-state server's socket thread; the views are touched on the UI thread.
	 */
	public void updateStatusViewFromAnotherThread() {
		runOnUiThread(new Runnable() {
			public void run() {
				updateStatusView();
			}
		});
	}

	private void updateStatusView() {
		// The posted runnable may run after finish, when the views must not be updated.
		if (chatSession == null || isFinishing())
			return;
		ContactPeer contactPeer = new ContactPeer(this);
		StringBuilder status = new StringBuilder();
		for (Contact participant : chatSession.getParticipants()) {
			Contact contact = contactPeer.getContactById(participant.getId());
			// Offline or unknown contacts are left out. With nobody online the line is empty.
			if (contact == null || !contact.getOnline())
				continue;
			if (status.length() > 0)
				status.append(", ");
			status.append(contact.getName());
			// Typing counts only in this chat, e.g. "Ann is typing..., Bob is online".
			if (contact.getTyping() && chatSID.equals(contact.getCurrentChatID())) {
				status.append(" is typing...");
			} else {
				status.append(" is online");
			}
		}
		onlineStatusView.setText(status.toString());
	}

	/**
	 * New messages arrive through the sync, which broadcasts RECEIVED_COUNTERS_ACTION; code 7 makes
	 * the base handler refresh the list.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Arriving messages are marked read only while the screen is between onResume and
			// onPause.
			if (mMessagePeer != null && chatSession != null)
				mMessagePeer.setReadToChatMessages(chatSession.getId());
			mChatHandler.sendEmptyMessage(ProtocolConstants.MESSAGE_REFRESH);
		}
	};

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts are handled only while visible.
		registerReceiver(mReceiver, new IntentFilter("RECEIVED_COUNTERS_ACTION"));
		((MyApplication) getApplicationContext()).setNotificationFinished();
	}

	@Override
	public synchronized void onPause() {
		ApplicationUtils.unregisterReceiverQuietly(this, mReceiver);
		// Null when onCreate finished early, in which case there is no draft to save.
		if (mTextSend != null) {
			String draft = mTextSend.getText().toString();
			// An empty draft removes the key instead of storing "".
			if (draft.length() > 0) {
				yakSharedPreferences.setString("CHAT_SAVE", chatSID, draft);
			} else {
				yakSharedPreferences.clearValue("CHAT_SAVE", chatSID);
			}
		}
		super.onPause();
	}

	/**
	 * A capture screen started from the attach dialog has finished: its media is sent to this chat.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every OK result is passed on. MediaFunctions uses requestCode to tell the capture kinds
		// apart.
		if (resultCode == RESULT_OK && chatSession != null)
			MediaFunctions.sendCapturedMedia(this, mChatService, chatSession, requestCode, data);
	}

	@Override
	public void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.messages_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			Intent helpIntent = new Intent(this, BrowserPrefActivity.class);
			helpIntent.putExtra("url", "http://www.messenger.example/androidfaq.html");
			startYakActivity(helpIntent);
			return true;
		}
		if (item.getItemId() == R.id.leave) {
			leaveChat();
			return true;
		}
		return false;
	}

	/**
	 * Tells the members (message type 2, after which the server stops delivering this chat) and
	 * marks the chat left; Settings' "rejoin all group chats" undoes both.
	 */
	private void leaveChat() {
		ChatSessionsPeer chatSessionsPeer = new ChatSessionsPeer(this);
		// Status 1 means already left. A second leave only shows the dialog and sends nothing.
		if (chatSessionsPeer.getLeaveStatus(chatSession) == 1) {
			showAlertDialog(getString(R.string.dialog_not_in_chat));
			return;
		}
		// The message is sent before the status is set, so the members are told even though the
		// chat is then marked left.
		mChatService.write(chatSession, AuthenticationUtils.getLoggedinUserName() + " has left the chat", ProtocolConstants.MESSAGE_TYPE_LEAVING_CHAT);
		chatSessionsPeer.updateLeaveStatus(chatSession, 1);
		showAlertDialog(getString(R.string.dialog_leave_chat));
	}
}
