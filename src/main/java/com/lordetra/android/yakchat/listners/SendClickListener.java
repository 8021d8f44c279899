/*
 * Sends the text typed in a chat box when clicked, through the YakChatService given at
 * construction, to the chat session named by chatCID.
 */
package com.lordetra.android.yakchat.listners;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.data.DataManager;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.service.YakChatService;

public class SendClickListener implements OnClickListener {

	private Context mContext;
	private YakChatService mChatService;
	private TextView mTextSend;
	private String chatCID;

	public SendClickListener(YakChatService mChatService,
			TextView mTextSend, Context mContext, String chatCID) {
		this.mContext = mContext;
		this.mTextSend = mTextSend;
		this.mChatService = mChatService;
		this.chatCID = chatCID;
	}

	public void onClick(View v) {
		// Nothing is sent unless the service reports STATE_CONNECTED; otherwise a short "Not
		// Connected." toast is shown and the text stays in the box.
		if (mChatService.getState() != YakChatService.STATE_CONNECTED) {
			Toast.makeText(v.getContext(), "Not Connected.",
					Toast.LENGTH_SHORT).show();
		} else {
			// An empty box does nothing.
			if (mTextSend.getText().toString().length() > 0) {
				DataManager dm = new DataManager(mContext);
				// The session is looked up afresh on each click through a new DataManager.
				ChatSession mChat = dm.getChatByCID(chatCID);

				Log.v("YakChat",getClass().getSimpleName()  
						+" SendMessage:"+mTextSend.getText().toString()+" : "+mChat.toString());

				mChatService.write(mChat,mTextSend.getText().toString(), ProtocolConstants.MESSAGE_TYPE_NORMAL);
				// The box is cleared only after write returns.
				mTextSend.setText("");

			}
		}
    }
}
