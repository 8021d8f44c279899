package com.lordetra.android.yakchat.listners;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.lordetra.android.yakactivity.globalActivityManager;
import com.lordetra.android.yakchat.service.ChatStateServer;
import com.lordetra.android.yakchat.utils.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class ChatViewEditTextWatcher implements TextWatcher {

	private String beforeText = null;

	private boolean typing = false;

	Timer timer = null;

	private Activity chatActivity;

	private EditText textToSend;

	private String chatID;

	
	/**
	 * Class constructor
	 * 
	 * @param Activity
	 *            chatActivity
	 * @param EditText
	 *            mTextSend
	 * @param String
	 *            inChatID
	 */
	public ChatViewEditTextWatcher(Activity chatActivity,
			EditText mTextSend, String inChatID) {
		this.chatActivity = chatActivity;
		this.textToSend = mTextSend;
		this.chatID=inChatID;
	}

	/**
	 * Method called after the text was changed
	 * 
	 * @param Editable
	 *            s
	 */
	public void afterTextChanged(Editable s) {
		InputFilter[] filtersArray = new InputFilter[1];

		CharSequence textInChar = this.textToSend.getText();
		Log.d(getClass().getName(), "AFTER TEXT CHANGED!");

		ChatStateServer chatStateServer = globalActivityManager
				.getChatStateServer();

		// A pending timer means typing is already reported; that timer is just restarted instead
		// of sending "T" again.
		if (timer != null) {
			timer.cancel();
			timer = null;
			// Clearing the text while typing sends "S" at once and skips scheduling the deferred
			// reset.
			if (textInChar.length() == 0) {
				// If the text is empty it should be sent as active chat
				// state
				if (chatStateServer != null) {				
					if (chatID != null) {
						chatStateServer.alterState(chatID, "S");
						return;
					}							
				}
			}
		} else if (s.toString().length() == 0) {
			// If the text is empty it should be sent as active chat state
			// automatically (skip sending as typing state)
		} else {
			// The first keystroke after idle sends the typing state "T".
			if (chatStateServer != null) {				
				if (chatID != null) {
					chatStateServer.alterState(chatID, "T");
				}								
			}
			typing = true;
		}

		// Sends deferred active state and cancels typing state
		TimerTask deferTask = new TimerTask() {
			@Override
			public void run() {
				ChatStateServer chatStateServer = globalActivityManager
							.getChatStateServer();
				if (chatStateServer != null) {				
					if (chatID != null) {
						chatStateServer.alterState(chatID, "S");
					}								
				}
				typing = false;
				timer = null;
			}
		};
		timer = new Timer();			
		timer.schedule(deferTask, 5000L);			
		
		// For multi-byte text the limit is applied by byte count
		if (textInChar.length() != textInChar.toString().getBytes().length) {
			// Freezes the length at the current char count once the encoded size passes 2000
			// bytes.
			if (textInChar.toString().getBytes().length > Constants.MESSAGE_MAX_LENGTH) {
				filtersArray[0] = new InputFilter.LengthFilter(textInChar
						.length());
				this.textToSend.setFilters(filtersArray);
			}
		} else {
			// For single-byte text, chars equal bytes, so a plain 2000-char cap is enough.
			filtersArray[0] = new InputFilter.LengthFilter(
					Constants.MESSAGE_MAX_LENGTH);
			this.textToSend.setFilters(filtersArray);
		}
	}

	/**
	 * Method invoked to notify the client about upcoming text changes
	 * 
	 * @param CharSequence
	 *            s
	 * @param int
	 *            start
	 * @param int
	 *            count
	 * @param int
	 *            after
	 */
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		Log.d("YakChat", "beforeTextChanged: " + s.toString());
	}

	/**
	 * This method is called to notify the client that the contents of the text
	 * have been modified.
	 * 
	 * @param CharSequence
	 *            s
	 * @param int
	 *            start
	 * @param int
	 *            before
	 * @param int
	 *            count
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
