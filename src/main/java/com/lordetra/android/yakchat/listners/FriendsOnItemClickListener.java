/*
 * Starts a new message addressed to one friend when a view is clicked: the click handler loads the
 * contact for the id given at construction and hands it to MessageHelper as the only recipient.
 */
package com.lordetra.android.yakchat.listners;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;
import com.lordetra.android.yakchat.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class FriendsOnItemClickListener implements OnClickListener {

	private Context activityContext;
	long itemId;

	public FriendsOnItemClickListener(Context context, long id) {
		activityContext = context;
		itemId = id;
	}

	public void onClick(View v) {
		ContactPeer cp = new ContactPeer(activityContext);
		// The id is cast to int for the lookup, and the contact is wrapped as the single entry of
		// a new ArrayList.
		MessageHelper.newMessageToFriends(activityContext, new ArrayList<MultiAutoCompleteItem>(Arrays.asList(new MultiAutoCompleteItem(cp.getContactById((int)itemId)))));
	}
}
