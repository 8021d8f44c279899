/*
 * Sends a block or unblock request for a friend in the background. Back on the UI thread, it
 * either broadcasts the server's error code or updates the matching local contact's blocked flag.
 * The params are kept in fields because onPostExecute still needs the context, yak ID and block
 * choice after the call returns.
 */
package com.lordetra.android.yakchat.service;

import android.content.Context;
import android.content.Intent;

import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.UserTask;
import com.lordetra.android.yakchat.api.ER_Record;
import com.lordetra.android.yakchat.api.Record;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.utils.TextUtils;

import java.util.Vector;

public class BlockFriendTask extends
		UserTask<Object, Void, Vector<Record>> {

	private Context context;
	private String friendYakId;
	private String friendYakName;
	private String friendId;
	private Boolean doBlockFriend;
	private String friendStatus;

	@Override
	public Vector<Record> doInBackground(Object... params) {

		Vector<Record> result = null;
		try {

			context = (Context) params[0];
			friendYakId = (String) params[1];
			friendYakName = (String) params[2];
			friendId = params[3].toString();
			// params[4] must be a Boolean and params[5] a String. A wrong type throws
			// ClassCastException, which is printed and leaves result null.
			doBlockFriend = (Boolean)params[4];
			friendStatus = (String)params[5];

			result = UserActions.blockFriend(friendYakId, friendYakName,
					friendId, doBlockFriend, friendStatus, context);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	public void onPostExecute(Vector<Record> result) {

		if (result == null) {
			// The call failed; the server client has already broadcast its error.
		} else if(result.firstElement() instanceof ER_Record){
			ER_Record er = (ER_Record)result.firstElement();
			if(er.getFailCode() != null && !er.getFailCode().equals("")){
				// A non-empty fail code is converted with TextUtils.toInteger and sent as the int
				// extra of a "SERVER_ERROR" broadcast. A null or empty code sends nothing.
				int errCode = TextUtils.toInteger(er.getFailCode());
				Intent intent = new Intent("SERVER_ERROR");
				intent.putExtra("SERVER_ERROR",errCode);
				context.sendBroadcast(intent);
			}
		}else{
			ContactPeer contactPeer = new ContactPeer(context);
			// The contact is looked up by yak ID, not by friendId. If none is stored locally,
			// nothing is changed.
			Contact contactToBlock = contactPeer.getContactByYID(friendYakId);
			if(contactToBlock != null){
				contactToBlock.setBlocked(doBlockFriend ? "N" : "Y");
				contactToBlock.update(context);
			}
		}
		super.onPostExecute(result);
	}

}
