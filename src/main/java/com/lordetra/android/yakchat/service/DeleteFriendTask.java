/*
 * Runs the delete-friend server call off the UI thread and returns the server's YC_Record, or the
 * exception thrown, inside a TaskResult. It defines no onPostExecute of its own.
 */
package com.lordetra.android.yakchat.service;

import android.content.Context;

import com.lordetra.android.yakchat.TaskResult;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.UserTask;
import com.lordetra.android.yakchat.api.YC_Record;

public class DeleteFriendTask extends
		UserTask<Object, Void, TaskResult<YC_Record>> {
	private Context mContext;

	public DeleteFriendTask(Context context) {
		this.mContext = context;
	}
	
	public DeleteFriendTask(Context context, String progressMessage) {
		this.mContext = context;
	}

	@Override
	public TaskResult<YC_Record> doInBackground(Object... params) {

		TaskResult<YC_Record> result = null;
		try {

			// The params are in the same positional order as for adding a friend: context, yak ID,
			// yak name, then the friend ID via toString().
			Context context = (Context) params[0];
			String friendYakId = (String) params[1];
			String friendYakName = (String) params[2];
			String friendId = params[3].toString();

			YC_Record res = UserActions.deleteFriend(friendYakId, friendYakName,
					friendId, context);

			result = new TaskResult<YC_Record>().result(res);

		} catch (Exception e) {
			result = new TaskResult<YC_Record>(e);
		}

		return result;
	}
	
}
