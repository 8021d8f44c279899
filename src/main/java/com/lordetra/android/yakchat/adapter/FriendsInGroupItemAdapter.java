/*
 * Displays the selected friends, inflating a fresh row for every getView call and ignoring
 * convertView. Each row captures its item's id and position when it is built. Clicking the name
 * opens the details screen for that id, and clicking remove deletes the item and calls
 * notifyDataSetChanged so the list redraws.
 */
package com.lordetra.android.yakchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.android.yakactivity.yakContextActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;
import com.lordetra.android.yakchat.view.FriendDetailsActivity;

import java.util.List;

/**
 * Shows the selected friends. Remove edits the backing list directly, and getSelectedItems exposes
 * that same list.
 */
public class FriendsInGroupItemAdapter extends
		ArrayAdapter<MultiAutoCompleteItem> {
	private Context mContext;
	private int resource;
	private int textViewResourceId;
	/**
	 * This is the same list handed to the superclass, so getItem and ArrayAdapter's count read one
	 * collection.
	 */
	private List<MultiAutoCompleteItem> selectedItems;

	public FriendsInGroupItemAdapter(Context context, int resource,
			int textViewResourceId, List<MultiAutoCompleteItem> selectedItems) {
		super(context, resource, textViewResourceId, selectedItems);
		this.mContext = context;
		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
		this.selectedItems = selectedItems;
	}

	@Override
	public MultiAutoCompleteItem getItem(int position) {
		return selectedItems.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		// The item's id is narrowed to int before it is put in the "friend_id" extra.
		final int friendId = (int) selectedItems.get(position).getId();
		// Captured when the row is built; each notifyDataSetChanged redraws the rows with fresh
		// positions.
		final int contactPosition = position;
		View v = inflater.inflate(resource, parent, false);
		ImageView removeButton = (ImageView) v.findViewById(R.id.remove);
		TextView textFriendName = (TextView) v.findViewById(R.id.name_entry);
		textFriendName.setText(selectedItems.get(position).getName());
		textFriendName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext,
						FriendDetailsActivity.class);
				intent.putExtra("friend_id", friendId);
				yakContextActivity.startYakActivity(mContext, intent);

			}
		});
		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (selectedItems.contains(selectedItems.get(contactPosition))) {

					// remove(Object) deletes the first element equal to the item at the captured
					// position, which is the first duplicate if equal items repeat.
					selectedItems.remove(selectedItems.get(contactPosition));
					notifyDataSetChanged();
				}
			}
		});
		return v;
	}

	public List<MultiAutoCompleteItem> getSelectedItems() {
		return selectedItems;
	}

}
