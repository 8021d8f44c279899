/*
 * Lists a group's friends through a SimpleCursorAdapter, which fills the mapped columns into each
 * row. newView adds listeners to the name and remove views, and both listeners read the name text
 * at click time. A name click resolves that text as a YID to a Contact and opens its details
 * screen. A remove click passes the trimmed text to the hosting activity.
 */
package com.lordetra.android.yakchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lordetra.android.yakactivity.yakContextActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.view.FriendDetailsActivity;
import com.lordetra.android.yakchat.view.GroupsAddGroupActivity;

public class FriendsInGroupCursorAdapter extends SimpleCursorAdapter {
	private Context mContext;
	private int layout;

	public FriendsInGroupCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);

		this.mContext = context;
		this.layout = layout;

	}

	@Override
	public View newView(final Context context, final Cursor cursor,
			ViewGroup parent) {
		getCursor();

		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);

		ImageView removeButton = (ImageView) v.findViewById(R.id.remove);
		// The listeners read the name the row shows when clicked, since CursorAdapter rebinds
		// this view to other rows.
		final TextView textFriendName = (TextView) v.findViewById(R.id.name_entry);
		textFriendName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ContactPeer fp = new ContactPeer(context);
				// The lookup uses newView's context, while the Intent and the activity start use
				// the constructor's context.
				Contact contact = fp.getContactByYID(textFriendName.getText().toString());
				Intent intent = new Intent(mContext,
						FriendDetailsActivity.class);
				intent.putExtra("friend_id", contact.getId());
				yakContextActivity.startYakActivity(mContext, intent);

			}
		});
		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				((GroupsAddGroupActivity) mContext).removeFriend(textFriendName
						.getText().toString().trim());
			}
		});

		return v;

	}

}
