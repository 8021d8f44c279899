package com.lordetra.android.yakchat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.lordetra.android.yakchat.R;

/**
 * Groups list: each row (adapter_group_item) shows the group name and its members' names.
 */
public class GroupActivityCursorAdapter extends SimpleCursorAdapter {

	/**
	 * The cursor must have "name" and "friends" columns, plus the _id column that CursorAdapter
	 * requires. They map to TO by position.
	 */
	private static final String[] FROM = { "name", "friends" };
	private static final int[] TO = { R.id.name_entry, R.id.friends_entry };

	public GroupActivityCursorAdapter(Context context, Cursor c, ListView listView) {
		super(context, R.layout.adapter_group_item, c, FROM, TO);
	}
}
