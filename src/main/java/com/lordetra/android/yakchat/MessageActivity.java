/*
 * Sets up a compose screen whose recipient field is an autocomplete over all contacts and groups,
 * prefilled from the intent's extras, with an adapter that holds the chosen items. On send, chosen
 * groups are expanded to their members and duplicates are dropped. The chat with exactly that
 * member set is then looked up or created, and any forwarded media is written before the text.
 * Last, the chat screen opens and this one finishes. An intent that already names a chat skips the
 * compose screen entirely.
 */
package com.lordetra.android.yakchat;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.yakchat.adapter.MultiAutoCompleteAdapter;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.data.DataManager;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.db.GroupPeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.Group;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;
import com.lordetra.android.yakchat.listners.AutoComplateItemClickListener;
import com.lordetra.android.yakchat.listners.ContactsAutocomplateInputFilter;
import com.lordetra.android.yakchat.listners.ContactsKeyListener;
import com.lordetra.android.yakchat.service.YakChatService;
import com.lordetra.android.yakchat.utils.ChatHelper;
import com.lordetra.android.yakchat.view.ChatActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Compose screen for a new message. The recipients come from the extra MessageHelper put
 * ("contacts", "group" or "groupName") and can be changed in the autocomplete field; a forward
 * also carries the media in "path", "messageType" and "isMediaAttach". Sending finds or creates
 * the chat with exactly those recipients and then opens it in ChatActivity.
 */
public class MessageActivity extends BaseMessageActivity {

	private MultiAutoCompleteTextView contactsView;
	private MultiAutoCompleteAdapter contactsAdapter;
	private EditText mTextSend;

	private boolean isMediaAttach = false;
	private String mediaPath;
	private int messageType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// An existing chat is shown by the chat screen itself.
		String chatSID = intent.getStringExtra("chatSID");
		// Forwarded before setContentView, and the return keeps the rest of setup from running on
		// a finishing screen.
		if (chatSID != null) {
			Intent chatIntent = new Intent(this, ChatActivity.class);
			chatIntent.putExtra("chatSID", chatSID);
			startYakActivity(chatIntent);
			finish();
			return;
		}

		setContentView(R.layout.content_message_chat);

		ContactPeer contactPeer = new ContactPeer(this);
		GroupPeer groupPeer = new GroupPeer(this);
		ArrayList<MultiAutoCompleteItem> recipients = new ArrayList<MultiAutoCompleteItem>();
		// "contacts" holds either contact ids (Integer) or ready items; "group" holds ready items.
		addRecipients(recipients, intent.getSerializableExtra("contacts"), contactPeer);
		// Contacts first, then group items, so their order in the field follows that; an item
		// already listed is skipped.
		addRecipients(recipients, intent.getSerializableExtra("group"), contactPeer);
		String groupName = intent.getStringExtra("groupName");
		// A group name with no matching group adds nothing and shows no error.
		if (groupName != null) {
			Group group = groupPeer.getGroupByName(groupName);
			if (group != null) {
				recipients.add(new MultiAutoCompleteItem(group.getId(), group.getName() + "-(Group)",
						MultiAutoCompleteItem.MULTIAUTOCOMPLETEITEM_GROUP));
			}
		}

		isMediaAttach = intent.getBooleanExtra("isMediaAttach", false);
		mediaPath = intent.getStringExtra("path");
		messageType = intent.getIntExtra("messageType", 0);
		// Without a path the attach flag is dropped, so the later new File(mediaPath) calls never
		// get null.
		if (mediaPath == null)
			isMediaAttach = false;

		contactsAdapter = new MultiAutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line,
				android.R.id.text1, recipients);
		// The adapter starts with the preselected recipients; all contacts and groups are then
		// added as suggestions.
		contactsAdapter.addMultiAutoCompleteItems(contactPeer.getMultiAutoCompleteItems("name"));
		contactsAdapter.addMultiAutoCompleteItems(groupPeer.getMultiAutoCompleteItems("name"));

		contactsView = (MultiAutoCompleteTextView) findViewById(R.id.contacts);
		contactsView.setText(contactsAdapter.getContactsToSendNames());
		// Suggestions appear after one typed character, and the comma tokenizer lets several
		// recipients share the field.
		contactsView.setThreshold(1);
		contactsView.setAdapter(contactsAdapter);
		contactsView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// The filter, key listener and click listener all work on the same field, and the last two
		// also on the adapter that getRecipientContacts reads.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new ContactsAutocomplateInputFilter(contactsView);
		contactsView.setFilters(filters);
		contactsView.setKeyListener(new ContactsKeyListener(contactsView, contactsAdapter, this));
		contactsView.setOnItemClickListener(new AutoComplateItemClickListener(contactsAdapter, contactsView));

		View notification = findViewById(R.id.layout_notification);
		if (isMediaAttach) {
			((TextView) findViewById(R.id.attach_media_notification)).setText(
					"Attached: " + new File(mediaPath).getName());
			notification.setVisibility(View.VISIBLE);
		} else {
			notification.setVisibility(View.GONE);
		}

		mTextSend = (EditText) findViewById(R.id.text_send);
		Button sendButton = (Button) findViewById(R.id.button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
	}

	private void addRecipients(ArrayList<MultiAutoCompleteItem> recipients, Serializable extra,
			ContactPeer contactPeer) {
		// A null extra also fails instanceof, so a missing extra is ignored; elements that are
		// neither Integer nor item are skipped.
		if (!(extra instanceof List))
			return;
		for (Object element : (List<?>) extra) {
			MultiAutoCompleteItem item = null;
			if (element instanceof Integer) {
				// An id with no contact row is skipped silently.
				Contact contact = contactPeer.getContactById((Integer) element);
				if (contact != null)
					item = new MultiAutoCompleteItem(contact);
			} else if (element instanceof MultiAutoCompleteItem) {
				item = (MultiAutoCompleteItem) element;
			}
			if (item != null && !recipients.contains(item))
				recipients.add(item);
		}
	}

	/**
	 * Turns the chosen items into contacts; a group stands for its members.
	 */
	private ArrayList<Contact> getRecipientContacts() {
		ContactPeer contactPeer = new ContactPeer(this);
		GroupPeer groupPeer = new GroupPeer(this);
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Example: group G with contacts 4 and 7, plus contact 4 chosen alone, yields [4, 7];
		// first appearance decides the order.
		for (MultiAutoCompleteItem item : contactsAdapter.getContactsToSend()) {
			List<Contact> found = new ArrayList<Contact>();
			if (item.getType() == MultiAutoCompleteItem.MULTIAUTOCOMPLETEITEM_GROUP) {
				found.addAll(groupPeer.getFriendsOfGroup((int) item.getId()));
			} else {
				Contact contact = contactPeer.getContactById((int) item.getId());
				if (contact != null)
					found.add(contact);
			}
			for (Contact contact : found) {
				if (!ids.contains(contact.getId())) {
					ids.add(contact.getId());
					contacts.add(contact);
				}
			}
		}
		return contacts;
	}

	/**
	 * The chat with exactly these participants, created locally (sid from ChatHelper) when there
	 * is none yet; the server learns it with the first message.
	 */
	private ChatSession getChatFor(ArrayList<Contact> contacts) {
		ChatSessionsPeer chatSessionsPeer = new ChatSessionsPeer(this);
		ChatSession chat;
		// One contact looks for the chat where that friend is the only member; more are matched as
		// a set of id strings, e.g. {"5", "9"}.
		if (contacts.size() == 1) {
			chat = chatSessionsPeer.getChatByAloneFriendID(contacts.get(0).getId());
		} else {
			String[] friendsIds = new String[contacts.size()];
			for (int i = 0; i < contacts.size(); i++) {
				friendsIds[i] = String.valueOf(contacts.get(i).getId());
			}
			chat = chatSessionsPeer.getChatByFriendsIds(friendsIds);
		}
		if (chat == null) {
			DataManager dm = new DataManager(this);
			// The new sid is derived from the first contact's id. Participants are stored before
			// the chat is read back, so the returned session comes from the database.
			String sid = ChatHelper.generateChatID(this, String.valueOf(contacts.get(0).getId()));
			dm.createChatSID(sid);
			dm.setChatSIDParticipants(sid, contacts);
			chat = dm.getChatByCID(sid);
		}
		return chat;
	}

	private void sendMessage() {
		String text = mTextSend.getText().toString();
		// Empty text is allowed only when media is attached.
		if (!isMediaAttach && text.length() == 0)
			return;

		ArrayList<Contact> contacts = getRecipientContacts();
		if (contacts.isEmpty()) {
			showAlertDialog(getString(R.string.message_pick_friend));
			return;
		}
		// Recipients and connection are checked before getChatFor, so a failed send creates no
		// chat row.
		if (mChatService == null || mChatService.getState() != YakChatService.STATE_CONNECTED) {
			Toast.makeText(this, "Not Connected.", Toast.LENGTH_SHORT).show();
			return;
		}

		// chatSession is the inherited field, overwritten with the chat that this send goes to.
		chatSession = getChatFor(contacts);
		Log.v("YakChat", getClass().getSimpleName() + " SendMessage to " + chatSession);

		if (isMediaAttach) {
			// The media goes by its file name without extension, the name the server knows it by.
			String fileName = new File(mediaPath).getName();
			int dot = fileName.lastIndexOf('.');
			// Example: "clip.mp4" gives "clip" and "mp4", and "a.b.jpg" gives "a.b" and "jpg".
			// Both ".hidden" (dot at 0) and "clip" keep the whole name with an empty extension.
			String baseName = (dot > 0) ? fileName.substring(0, dot) : fileName;
			String ext = (dot > 0) ? fileName.substring(dot + 1) : "";
			// Media and text go as two separate writes, media first.
			mChatService.write(chatSession, baseName, messageType, mediaPath, ext, null);
		}
		if (text.length() > 0) {
			mChatService.write(chatSession, text, ProtocolConstants.MESSAGE_TYPE_NORMAL);
		}
		mTextSend.setText("");

		Intent chatIntent = new Intent(this, ChatActivity.class);
		chatIntent.putExtra("chatSID", chatSession.getSId());
		// The compose screen finishes after starting the chat, so Back from the chat does not
		// return here.
		startYakActivity(chatIntent);
		finish();
	}
}
