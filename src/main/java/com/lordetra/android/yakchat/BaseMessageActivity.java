/*
 * Base chat screen that lists stored chat messages from a cursor and keeps a chat service running
 * while visible. Each resume rebuilds the service and the cursor-backed adapter through setupChat,
 * requeries the list, and starts the service if it is idle. Pause and destroy close the cursor
 * connection, and destroy also stops the service. The service reports back through mChatHandler,
 * which requeries or rebuilds the list. When auto-scroll is enabled in preferences, a rebuild can
 * keep the scroll position.
 */
package com.lordetra.android.yakchat;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.lordetra.android.yakchat.adapter.ChatCursorAdapter;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.db.MessagePeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.service.YakChatService;
import com.lordetra.android.yakchat.utils.AuthenticationContext;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

public abstract class BaseMessageActivity extends BaseLoginRequiredActivity {

	protected ChatSession chatSession;

	/**
	 * Static, so all instances share one peer; onResume replaces it, and retakeListCursor uses it
	 * to mark messages read.
	 */
	protected static MessagePeer mMessagePeer;
	protected MessagePeer fp;

	protected Context mContext;

	protected ListView myList;
	protected ListView myReceiptsList;    

	protected Cursor mCursor;

	/**
	 * Member object for the chat services
	 */
	protected YakChatService mChatService = null;    

	protected boolean autoScroll = false;

	/**
	 * First visible row index and its top offset in pixels; saveScrollPosition sets them and
	 * scrollToPreviousPosition restores them.
	 */
	private int mListPosition = 0;
	private int mItemPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_message);

		mContext = this.getApplicationContext();	

	}

	@Override
	protected void initializeLoggedInView( AuthenticationContext authenticationContext ) {
		if (authenticationContext == null)
			this.finish();
	}

	protected void setupChat() {
		Log.v("YakChat", "setupChat()");

		// Initialize the chat service, stopping the one of the previous resume
		if (mChatService != null)
			mChatService.stop();
		mChatService = new YakChatService(mContext, mChatHandler);

		// The previous peer's cursor is closed before a new peer and cursor replace them, so
		// repeated resumes do not leave the old cursor open.
		if (fp != null)
			fp.closeConnection(mCursor);
		fp = new MessagePeer(mContext);

		// Loads messages for chat id 0 and hands the cursor to the activity's managed-cursor
		// lifecycle.
		mCursor = fp.getMessagesByChatIdCursor(0);
		startManagingCursor(mCursor);

		// Columns map to views pairwise: "sender_yid" fills yakname and "timestamp" fills time,
		// while "text" feeds text_entry, thumbnail and check.
		String[] from = {"sender_yid", "text", "timestamp", "text","text"};
		int[] to = {R.id.yakname, R.id.text_entry, R.id.time, R.id.thumbnail, R.id.check};

		ChatCursorAdapter mAdapter = new ChatCursorAdapter(mContext, R.layout.item_chat, mCursor,
				from, to, this, 0, 0, null, mChatService,false);

		myList = (ListView) findViewById(R.id.in);

		myList.setAdapter(mAdapter);        
	}

	public void chatActivityRebuild(){

	}

	/**
	 * Requires setupChat to have set an adapter, chatSession to be non-null and mMessagePeer to be
	 * set by onResume. It reuses the current adapter's cursor, requeries it and marks the
	 * session's messages read. It then sets a new adapter built with the session's id and
	 * downloaded-message count.
	 */
	public void retakeListCursor() { //reinits list and retakes last cursor
		myList = (ListView) findViewById(R.id.in);     
		mCursor = ((ChatCursorAdapter) myList.getAdapter()).getCursor();

		mCursor.requery();
		mMessagePeer.setReadToChatMessages(chatSession.getId());

		String[] from = {"sender_yid", "text", "timestamp", "text","text"};
		int[] to = {R.id.yakname, R.id.text_entry, R.id.time, R.id.thumbnail, R.id.check};

		ChatCursorAdapter mAdapter = new ChatCursorAdapter(mContext, R.layout.item_chat, mCursor,
				from, to, this, chatSession.getMessagesDownloaded(), chatSession.getId(),
				chatSession, mChatService, false);

		myList.setAdapter(mAdapter);   
	}

	protected void redrawListData() {
		// The requery is skipped for an empty list or one not yet built.
		if (myList != null && myList.getCount() > 0) {
			ChatCursorAdapter cca = ((ChatCursorAdapter) myList.getAdapter());
			Cursor c = cca.getCursor();
			c.requery();
		}
	}

	@Override
	public synchronized void onResume() {
		Log.v("YakChat", "BaseMessageActivity -- ON RESUME --");
		super.onResume();
		mMessagePeer = new MessagePeer(mContext);
		if (mChatService == null) {
			setupChat();
		} else {
			setupChat();
		}
		redrawListData();

		Log.v("Location", "BaseMessageActivity:onResume: mChatService"+((mChatService != null)?mChatService.getState(): "null"));
		// Only if the state is STATE_NONE, do we know that we haven't started already

		if (mChatService != null && mChatService.getState() == YakChatService.STATE_NONE) {
			Log.v("Location", "BaseMessageActivity: mChatService.getState()="+mChatService.getState()+" YakChatService.STATE_NONE="+YakChatService.STATE_NONE);
			mChatService.start(getApplicationContext());
		}

	}    

	@Override
	public synchronized void onPause() {
		Log.v("YakChat", " BaseMessageActivity -- ON PAUSE --"); 

		// Closing on pause pairs with setupChat opening a new cursor on the next resume.
		if (fp != null)
			fp.closeConnection(mCursor);

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("YakChat", "-- ON STOP --");  
	}

	@Override
	public void onDestroy() {    	
		if (fp != null) {
			// The cursor is removed from managed handling before it is closed; the service is
			// stopped after the superclass teardown.
			stopManagingCursor(mCursor);
			fp.closeConnection(mCursor);
		}  

		super.onDestroy();       
		// Stop the chat service
		if (mChatService != null) mChatService.stop();

		Log.v("YakChat",
				" BaseMessageActivity -- ON DESTROY --"); 
	}



	protected void scrollToPreviousPosition(){
		if (autoScroll)
			myList.setSelectionFromTop(mListPosition, mItemPosition);    	
	}

	protected void saveScrollPosition(){
		if (autoScroll){
			ListView lv = myList;
			int index = lv.getFirstVisiblePosition();
			View v = lv.getChildAt(0);
			// The offset includes the first child's top padding and falls back to 0 when no child
			// is laid out.
			int top = (v == null) ? 0 : (v.getTop() + v.getPaddingTop());
			mListPosition = index;
			mItemPosition = top;          
		}
	}

	/**
	 * The Handler that gets information back from the chat service
	 */
	protected final Handler mChatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ProtocolConstants.MESSAGE_STATE_CHANGE:
				Log.v("YakChat", "BaseMessageActivity - MESSAGE_STATE_CHANGE: " + msg.arg1);
				break;
			case ProtocolConstants.MESSAGE_READ:
				byte[] writeBuf = (byte[]) msg.obj;
				break;
			case ProtocolConstants.MESSAGE_WRITE:
				// A written message refreshes the list by requerying the adapter's cursor in
				// place.
				if (myList!=null){
					((ChatCursorAdapter) myList.getAdapter()).getCursor().requery();
				}
				break;
			// Unlike the write case, notifyDataSetChanged is also called after the requery.
			case ProtocolConstants.MESSAGE_NOT_SEND:
				if (myList!=null){
					ChatCursorAdapter cca = ((ChatCursorAdapter) myList.getAdapter());
					Cursor c = cca.getCursor();
					c.requery();
					cca.notifyDataSetChanged();
				}
				break;
			case ProtocolConstants.MESSAGE_REFRESH:
            	if(myList!=null){
            		// The auto-scroll preference is re-read on every refresh, so changing it takes
            		// effect at the next refresh.
            		autoScroll = yakSharedPreferences.getBoolean("prefs", "AutoScrollCheckBoxPref", false);
            		int visibleRange =myList.getLastVisiblePosition() - myList.getFirstVisiblePosition();
            		// The rebuild-and-restore path is taken only when at least a screenful of rows
            		// lies below the last visible one. Example: first visible 10 and last 14 give
            		// a range of 4. With 30 rows, 5 <= 16 takes the rebuild path; with 18 rows, 5
            		// <= 4 fails and the list gets a plain requery.
            		if (autoScroll && visibleRange+1<=myList.getCount()-myList.getLastVisiblePosition()) {
            			saveScrollPosition();
            			retakeListCursor();
            			scrollToPreviousPosition();
            		} else { 
            			if(myList!=null){
            				ChatCursorAdapter cca = ((ChatCursorAdapter) myList.getAdapter());
            				Cursor c = cca.getCursor();
            				c.requery();
            				cca.notifyDataSetChanged();  
            			}
            		} 
            	}
				break;
			}
		}
	};
}
