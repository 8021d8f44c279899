/*
 * Opens the chat screen for one chat when its row is tapped, passing the chat's SID as the
 * "chatSID" extra through the app's activity launcher.
 */
package com.lordetra.android.yakchat.listners;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.lordetra.android.yakactivity.yakContextActivity;
import com.lordetra.android.yakchat.view.ChatActivity;

public class ChatViewClickListener implements View.OnClickListener {
	private String sID;

	private Context mContext;

	public ChatViewClickListener(Context context, String sID) {
		this.sID = sID;
		this.mContext = context;
	}

	@Override
	public void onClick(View v) {
		Log.v("YakChat", "Tap on chat! " + mContext);

		Intent intent = new Intent(mContext, ChatActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		yakContextActivity.startYakActivity(mContext, intent.putExtra(
				"chatSID", this.sID));
	}
}
