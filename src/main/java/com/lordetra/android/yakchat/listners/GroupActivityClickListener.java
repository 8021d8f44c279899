/*
 * Opens a new message to a group when clicked: the group's name is looked up by the id given at
 * construction, and the result is passed to MessageHelper as the only recipient.
 */
package com.lordetra.android.yakchat.listners;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.lordetra.android.yakchat.db.GroupPeer;
import com.lordetra.android.yakchat.entity.Group;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;
import com.lordetra.android.yakchat.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class GroupActivityClickListener implements OnClickListener {

	private int id;
	private Context context;

	public GroupActivityClickListener(Context context, int id) {
		this.context = context;
		this.id = id;
	}

	public void onClick(View v) {
		GroupPeer gp = new GroupPeer(context);
		// A new Group is built with the same id and a display name suffixed with "-(Group)", so a
		// group named Family appears as "Family-(Group)".
		MessageHelper.newMessageToGroup(context, new ArrayList<MultiAutoCompleteItem>(Arrays.asList(new MultiAutoCompleteItem(new Group(id, gp.getGroupById(id).getName() + "-(Group)")))));
	}
}
