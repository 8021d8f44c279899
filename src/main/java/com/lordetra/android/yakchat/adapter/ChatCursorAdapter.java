/*
 * Renders each row of a chat-message cursor as a bubble view, choosing the layout from the message
 * type and from whether the sender id matches the signed-in user's id. getView reads the cursor
 * columns and also loads the full Message through MessagePeer, which supplies the broken-media and
 * send-state flags. It wires click handlers that call back into YakChatService to re-download
 * broken video or resend unsent messages. The systemMessage field is set and then cleared within
 * one getView call, so it carries nothing between rows. When read receipts are enabled, the last
 * row sent by the user also gets an envelope icon that opens a receipts dialog.
 */
package com.lordetra.android.yakchat.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.ViewMediaMessageClickListener;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.db.MessagePeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.Message;
import com.lordetra.android.yakchat.listners.CheckBoxChatClickListener;
import com.lordetra.android.yakchat.service.YakChatService;
import com.lordetra.android.yakchat.ui.LoadImagesTaskManager;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationRequiredException;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.image.ThumbnailLoader;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.util.ArrayList;
import java.util.Date;

public class ChatCursorAdapter extends SimpleCursorAdapter {
    private YakChatService mChatService;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Public so callers can switch edit mode; getView shows the per-row checkbox only while this
     * is true.
     */
    public boolean mEditMode;
    private int chatSessionId;
    private ChatSession chatSession;
    private ChatCursorAdapter chatCursorAdapter;
    String messageId;
    /**
     * Exposed through getMessageIds and setMessageIds; setMessageIds replaces the list reference
     * rather than copying it.
     */
    public ArrayList<String> messageIds = new ArrayList<String>();
    private Activity mActivity;
    LoadImagesTaskManager loadImagesTaskManager = new LoadImagesTaskManager();
    /**
     * Index of the last cursor row whose sender is the user; getView recomputes it on every call
     * while read receipts are enabled.
     */
    private int lastSentMessage = 0;
    private int messagesDownloaded = 0;
    private boolean systemMessage = false;

    /**
     * Both identity strings are read once, at construction, from the authentication context, so an
     * authenticated context is required before the adapter is built. They are trimmed so that
     * equality checks against the trimmed sender_yid in getView match.
     */
    private String userYakID = AuthenticationUtils.getAuthenticationContext().userYakId
	    .trim();
    private String yakUserName = AuthenticationUtils.getAuthenticationContext().username
	    .trim();

    /**
     * Stores the collaborators used by the row click handlers. chatCursorAdapter holds this
     * instance so that each row's CheckBoxChatClickListener receives the adapter.
     */
    public ChatCursorAdapter(Context context, int layout, Cursor c,
	    String[] from, int[] to, Activity activity, int messagesDownloaded,
	    int chatSessionId, ChatSession chatSession,
	    YakChatService mChatService, boolean mEditMode) {
	super(context, layout, c, from, to);
	mContext = context;
	mActivity = activity;
	this.mEditMode = mEditMode;
	mInflater = LayoutInflater.from(mContext);
	chatCursorAdapter = this;
	this.messagesDownloaded = messagesDownloaded;
	this.chatSessionId = chatSessionId;
	this.chatSession = chatSession;
	this.mChatService = mChatService;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
	// convertView is not reused, so every call inflates a fresh row and no view state carries over
	// from a recycled row.
	View row = mInflater.inflate(R.layout.item_chat, parent, false);
	final Cursor cursor = (Cursor) getItem(position);
	String senderId = cursor.getString(
		cursor.getColumnIndex("sender_yid")).trim();
	String sender = "";
	// The font size is kept as a string preference and parsed with Float.valueOf before use; it
	// defaults to "12.0", and system rows override it with "10.0".
	String textSize = yakSharedPreferences.getString("prefs", "FontSizeListPref", "12.0");
	final String textEntry = cursor.getString(cursor.getColumnIndex("text")).trim();
	final int type = cursor.getInt(cursor.getColumnIndex("type"));
	// These four event types (leaving, rejoining, being added, system or server) use the system
	// layout and carry the user's own name as sender. systemMessage then keeps the later branches
	// from replacing that layout.
	if (type == ProtocolConstants.MESSAGE_TYPE_LEAVING_CHAT || type == ProtocolConstants.MESSAGE_TYPE_REJOINING_TO_CHAT || type == ProtocolConstants.MESSAGE_TYPE_ADD_TO_CHAT || type == ProtocolConstants.MESSAGE_TYPE_SYSTEM_OR_SERVER) {
	    row = mInflater.inflate(R.layout.item_chat_system_message, parent,
		    false);
	    textSize = "10.0";
	    sender = yakUserName;
	    systemMessage = true;
	}

	// The user's own messages use item_chat, and other people's use item_chat_recieve. System rows
	// skip both branches and keep the layout chosen above.
	if (senderId.equals(userYakID) && !systemMessage) {
	    row = mInflater.inflate(R.layout.item_chat, parent, false);
	    sender = yakUserName;
	} else {
	    if (!systemMessage) {
		row = mInflater
			.inflate(R.layout.item_chat_recieve, parent, false);

		// mediaIsBroken is assigned only for received rows. The broken-video handler reads it only
		// when the sender is not the user, so it always refers to a view from the current row.
		mediaIsBroken = (ImageView) row.findViewById(R.id.not_receive);

		ContactPeer cp = new ContactPeer(mContext);
		// When the sender is not in the local contacts, the name stays an empty string.
		Contact cSender = cp.getContactByYID(senderId);
		if (cSender != null) {
		    sender = cSender.getName();
		}
	    }
	}

	TextView senderTextView = (TextView) row.findViewById(R.id.yakname);
	senderTextView.setText(sender);
	TextView textEntryView = (TextView) row.findViewById(R.id.text_entry);
	textEntryView.setAutoLinkMask(Linkify.WEB_URLS);
	textEntryView.setText(textEntry);
	// set text size
	textEntryView.setTextSize(Float.valueOf(textSize).floatValue());
	// set message time
	TextView timeTextView = (TextView) row.findViewById(R.id.time);
	// The timestamp column holds epoch milliseconds as text; an empty value leaves the time view
	// blank.
	String timestamp = cursor.getString(cursor
		.getColumnIndex("timestamp"));
	if (!timestamp.equals("")) {
	    timeTextView.setText(ApplicationUtils.formatDate(new Date(
		    Long.parseLong(timestamp)), row.getContext()));
	}

	// set checkbox to manage view
	CheckBox checkBox = (CheckBox) row.findViewById(R.id.check);

	if (mEditMode) {
	    checkBox.setVisibility(CheckBox.VISIBLE);
	} else {
	    checkBox.setVisibility(CheckBox.GONE);
	}

	// The field keeps the id of the row rendered most recently; the checkbox listener is given its
	// own copy of the value at this point.
	messageId = cursor.getString(cursor.getColumnIndex("_id"));
	CheckBoxChatClickListener cbListener = new CheckBoxChatClickListener(
		messageId, mContext, chatCursorAdapter);
	checkBox.setOnClickListener(cbListener);

	final int id = cursor.getInt(cursor.getColumnIndex("_id"));
	MessagePeer mp = new MessagePeer(mContext);
	// The full Message is loaded by _id because the isbroken and issend flags used below are not
	// read from the cursor.
	final Message message = mp.getMessageByMessageId(id);

	// Text-type rows show the text and hide the thumbnail. Photo, audio, location and video rows
	// do the reverse.
	if ((type != ProtocolConstants.MESSAGE_TYPE_PHOTO) && (type != ProtocolConstants.MESSAGE_TYPE_AUDIO) && (type != ProtocolConstants.MESSAGE_TYPE_LOCATION) && (type != ProtocolConstants.MESSAGE_TYPE_VIDEO)) {

	    TextView text_entry = (TextView) row.findViewById(R.id.text_entry);
	    text_entry.setVisibility(View.VISIBLE);
	    ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
	    thumbnail.setVisibility(View.GONE);

	} else {

	    int isbroken = message.getIsbroken();

	    if (type == ProtocolConstants.MESSAGE_TYPE_VIDEO) {
		// A received video flagged broken (isbroken == 1) shows a retry icon. Tapping it asks the
		// service to download the media again, and an authentication failure is only printed.
		if (isbroken == 1) {
		    if (!senderId.equals(userYakID)) {
			mediaIsBroken.setVisibility(View.VISIBLE);

			mediaIsBroken
				.setOnClickListener(new View.OnClickListener() {

				    @Override
				    public void onClick(View v) {

					try {
					    mChatService
						    .reDownloadMedia(
							    message,
							    type,
							    chatSession);
					} catch (AuthenticationRequiredException e) {
					    e.printStackTrace();
					}

				    }

				});
		    }
		}
	    }

	    TextView text_entry = (TextView) row.findViewById(R.id.text_entry);
	    text_entry.setVisibility(View.GONE);
	    ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
	    thumbnail.setVisibility(View.VISIBLE);
	}

	final ImageView iView = (ImageView) row.findViewById(R.id.thumbnail);
	// Photo and location rows load a thumbnail asynchronously, while audio and video rows show
	// fixed icons. Every media tap opens ViewMediaMessageClickListener with the row's type and id,
	// and location rows also pass the raw text column.
	switch (type) {
	case ProtocolConstants.MESSAGE_TYPE_PHOTO:
	    setThumbnail(iView, message, mContext);

	    iView.setOnClickListener(new ViewMediaMessageClickListener(
		    mActivity, cursor.getInt(cursor
			    .getColumnIndex("type")), cursor
			    .getString(cursor.getColumnIndex("_id"))));
	    iView.setVisibility(View.VISIBLE);
	    break;
	case ProtocolConstants.MESSAGE_TYPE_AUDIO:
	    iView.setImageResource(R.drawable.img_audio);
	    iView.setOnClickListener(new ViewMediaMessageClickListener(
		    mActivity, cursor.getInt(cursor
			    .getColumnIndex("type")), cursor
			    .getString(cursor.getColumnIndex("_id"))));
	    iView.setVisibility(View.VISIBLE);
	    break;
	case ProtocolConstants.MESSAGE_TYPE_VIDEO:
	    iView.setImageResource(R.drawable.img_video);
	    iView.setOnClickListener(new ViewMediaMessageClickListener(
		    mActivity, cursor.getInt(cursor
			    .getColumnIndex("type")), cursor
			    .getString(cursor.getColumnIndex("_id"))));
	    iView.setVisibility(View.VISIBLE);
	    break;

	case ProtocolConstants.MESSAGE_TYPE_LOCATION:
	    new ProtocolConstants.MessageTypeLocation(
		    cursor.getString(cursor.getColumnIndex("text")));
	    setThumbnail(iView, message, mContext);
	    iView.setOnClickListener(new ViewMediaMessageClickListener(
		    mActivity, cursor.getInt(cursor
			    .getColumnIndex("type")), cursor
			    .getString(cursor.getColumnIndex("_id")),
		    cursor.getString(cursor.getColumnIndex("text"))));
	    iView.setVisibility(View.VISIBLE);
	    break;
	}

	// For the user's own non-system messages, the warning icon is hidden once issend equals
	// CHAT_MESSAGE_WAS_SEND. Otherwise a tap asks for confirmation and then calls warningRefresh
	// on the service.
	if ((senderId.equals(userYakID) && !systemMessage)) {

	    ImageView warning = (ImageView) row.findViewById(R.id.not_send);

	    if (message.getIssend() == ProtocolConstants.CHAT_MESSAGE_WAS_SEND) {
		warning.setVisibility(View.GONE);

	    } else {

		warning.setVisibility(View.VISIBLE);

		warning.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

			new AlertDialog.Builder(mContext)
				.setMessage("Do you want resend this message?")
				.setPositiveButton("Resend",
					new DialogInterface.OnClickListener() {

					    @Override
					    public void onClick(
						    DialogInterface dialog,
						    int which) {

						mChatService.warningRefresh(
							message, type,
							chatSession);
					    }
					})
				.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

					    @Override
					    public void onClick(
						    DialogInterface dialog,
						    int which) {

					    }
					}).show();
		    }
		});

	    }

	}

	// Each row rescans the whole list for the last index sent by the user. For example, with rows
	// 0 to 4 and the user sending rows 1 and 3, lastSentMessage becomes 3, so only row 3 gets the
	// envelope.
	if (yakSharedPreferences.getBoolean("prefs",
		"ReadReceiptsCheckBoxPref", false)) {
	    for (int i = 0; i < getCount(); i++) {

		Cursor c = (Cursor) this.getItem(i);

		String rowSenderId = c.getString(cursor
			.getColumnIndex("sender_yid"));

		if (rowSenderId.equals(userYakID)) {
		    lastSentMessage = i;
		}

	    }

	    if (lastSentMessage == position) {

		ImageView message_downloaded = new ImageView(mContext);
		message_downloaded.setMinimumWidth(30);
		message_downloaded.setMinimumHeight(21);
		message_downloaded.setMaxWidth(30);
		message_downloaded.setMaxHeight(21);

		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
			47, 46);
		lparam.setMargins(3, 2, 0, 0);
		message_downloaded.setLayoutParams(lparam);
		message_downloaded.setScaleType(ImageView.ScaleType.FIT_XY);

		ChatSessionsPeer chatp = new ChatSessionsPeer(mContext);

		// The envelope shows open when the session's read flag equals 1, and closed for any other
		// value.
		if (chatp.getMessageWasReaded(chatSessionId) == 1) {

		    message_downloaded
			    .setImageResource(R.drawable.envelope_open2);

		} else {

		    message_downloaded
			    .setImageResource(R.drawable.envelope_closed2);
		}

		message_downloaded.setVisibility(View.VISIBLE);
		LinearLayout layout_downloaded = (LinearLayout) row
			.findViewById(R.id.layout_downloaded);

		// The chosen layout may lack layout_downloaded, so the envelope is added only when that
		// container exists.
		if (layout_downloaded != null) {
		    layout_downloaded.addView(message_downloaded);
		}

		message_downloaded.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {

			// The dialog code casts mContext to Activity, so the adapter must be constructed with
			// an Activity context for a receipt tap to work.
			LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			View layoutChatReceiptsDialog = inflater.inflate(
				R.layout.dialog_chat_receipts,
				(ViewGroup) ((Activity) mContext)
					.findViewById(R.id.layout_dialog_chat_receipts));

			final Dialog chatReceiptsDialog = new Dialog(mContext);
			chatReceiptsDialog
				.requestWindowFeature(Window.FEATURE_NO_TITLE);
			chatReceiptsDialog.setContentView(layoutChatReceiptsDialog);

			ChatSessionsPeer cp = new ChatSessionsPeer(mContext);
			Cursor receiptsCursor = cp
				.getReceiptsOfChat(chatSessionId);

			((Activity) mContext).startManagingCursor(receiptsCursor);

			String[] columnsReceipts = new String[] { "name",
				"dateread" };
			int[] toReceipts = new int[] { R.id.name, R.id.time };

			ReceiptsCursorAdapter receiptsAdapter = new ReceiptsCursorAdapter(
				mContext, R.layout.item_reciepts, receiptsCursor,
				columnsReceipts, toReceipts,
				(Activity) mContext, chatReceiptsDialog);

			ListView myReceiptsList = (ListView) layoutChatReceiptsDialog
				.findViewById(R.id.in);

			myReceiptsList.setAdapter(receiptsAdapter);

			chatReceiptsDialog.show();

			Button bClose = (Button) layoutChatReceiptsDialog
				.findViewById(R.id.close);
			bClose.setOnClickListener(new View.OnClickListener() {

			    @Override
			    public void onClick(View v) {

				chatReceiptsDialog.dismiss();
			    }
			});

		    }
		});

	    }

	}

	// Clearing the flag here lets the next getView call start with systemMessage false.
	systemMessage = false;

	
	
	// Only plain text messages get the long-press prompt; on "Yes" it copies the trimmed text to
	// the clipboard. Returning true consumes the long press.
	if (type == ProtocolConstants.MESSAGE_TYPE_NORMAL) {
	
	    row.setOnLongClickListener(new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
		    
		    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

			    switch (which){
			    case DialogInterface.BUTTON_POSITIVE:
				
				ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(textEntry);
				
				Log.i(ChatCursorAdapter.this.toString(), "copy text to clipboard");
				
				break;
			    case DialogInterface.BUTTON_NEGATIVE:
				
				break;
			    }
			    
			}
		    };
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		    builder.setMessage("Copy text in bubble?").setPositiveButton("Yes", dialogClickListener)
		        .setNegativeButton("No", dialogClickListener).show();
		    
		    return true;
		    
		}
	    });
	}


	return row;
    }

    /**
     * The image is loaded through ThumbnailLoader.setImageAsync, so the view is filled after
     * getView returns.
     */
    private void setThumbnail(ImageView mediaImage, Message message,
	    Context mContext) {
	ThumbnailLoader.setImageAsync(mediaImage, message, mContext);
    }

    /**
     * Holds the retry icon of the received row being built; getView assigns it before it is read.
     */
    private ImageView mediaIsBroken;

    public ArrayList<String> getMessageIds() {
	return messageIds;
    }

    public void setMessageIds(ArrayList<String> mIds) {
	messageIds = mIds;
    }

}
