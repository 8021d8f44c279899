/*
 * Runs the add-friend server call off the UI thread. If the server answers with status "E", it
 * deletes the local contact that the returned record names.
 */
package com.lordetra.android.yakchat.service;

import android.content.Context;

import com.lordetra.android.yakchat.TaskResult;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.UserTask;
import com.lordetra.android.yakchat.api.CC_Record;
import com.lordetra.android.yakchat.db.ContactPeer;

public class AddFriendTask extends UserTask<Object, Void, TaskResult<CC_Record>> {
	private Context mContext;

	public AddFriendTask(Context context) {
		this.mContext = context;
	}

	public AddFriendTask(Context context, String progressMessage) {
		this.mContext = context;
	}

	@Override
	public void onPostExecute(TaskResult<CC_Record> result) {
		// The contact is deleted only if the task was not cancelled, a record came back and its
		// status is "E". Any other status leaves the contact in place.
		if (!isCancelled() && result.getResult() != null && "E".equals(result.getResult().getStatus())) {
			// We got a server error, need to get rid of the contact we
			// created...
			ContactPeer fp = new ContactPeer(mContext);
			// The record's contact ID is trimmed, then parsed with Integer.decode, which throws
			// NumberFormatException for a non-numeric ID.
			fp.delete(fp.getContactById(Integer.decode(result.getResult()
					.getContactID().trim())));
		}
	}

	@Override
	public TaskResult<CC_Record> doInBackground(Object... params) {

		TaskResult<CC_Record> result = null;
		try {

			// Params are positional: context, friend yak ID, friend yak name, then any object
			// whose toString() gives the friend ID.
			Context context = (Context) params[0];
			String friendYakId = (String) params[1];
			String friendYakName = (String) params[2];
			String friendId = params[3].toString();

			CC_Record res = UserActions.addFriend(friendYakId, friendYakName,
					friendId, context);

			result = new TaskResult<CC_Record>().result(res);

		} catch (Exception e) {
			// A missing or wrong-typed param throws and is wrapped here rather than rethrown.
			result = new TaskResult<CC_Record>(e);
		}

		return result;
	}

}
