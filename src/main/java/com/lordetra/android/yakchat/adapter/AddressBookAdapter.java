/*
 * Binds server address-book matches to a list: each item is a map with one entry, whose only key
 * is read as the Yak ID and whose only value as the name. getView fills a recycled or freshly
 * inflated row with both.
 */
package com.lordetra.android.yakchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordetra.android.yakchat.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Address book matches from the server. Each item holds one entry: Yak ID to name. Rows
 * (address_book_item) show the name and the Yak ID.
 */
public class AddressBookAdapter extends ArrayAdapter<HashMap<String, String>> {

	private Context mContext;

	public AddressBookAdapter(Context context, int textViewResourceId,
			ArrayList<HashMap<String, String>> items) {
		super(context, R.layout.address_book_item, items);
		mContext = context;
	}

	/**
	 * Takes the map's first key, which with one entry per item is its Yak ID; an empty map would
	 * make next() throw NoSuchElementException.
	 */
	public String getItemYakId(int position) {
		return getItem(position).keySet().iterator().next();
	}

	public String getItemName(int position) {
		return getItem(position).values().iterator().next();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A row is inflated only when the ListView offers none to reuse; it gets parent's layout
		// params but is not attached here.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.address_book_item, parent, false);
		}
		((TextView) v.findViewById(R.id.contact_name)).setText(getItemName(position));
		((TextView) v.findViewById(R.id.contact_yac_id)).setText(getItemYakId(position));
		return v;
	}
}
