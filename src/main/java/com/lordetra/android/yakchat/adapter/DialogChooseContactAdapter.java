/*
 * Shows MultiAutoCompleteItem names in a list, using a caller-supplied layout and text view id.
 * The constructor copies the list into a map keyed by insertion index, 0 for the first item, 1 for
 * the second, and so on. getView resolves each position through that map, so rows show the items
 * as they were at construction.
 */
package com.lordetra.android.yakchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DialogChooseContactAdapter extends ArrayAdapter<MultiAutoCompleteItem> {
	protected HashMap<Integer, MultiAutoCompleteItem> multiAutoCompleteItems;
	
	protected Context mContext;
	protected int resource;
	protected int textViewResourceId;

	public DialogChooseContactAdapter(Context context, int resource,
			int textViewResourceId, List<MultiAutoCompleteItem> list) {

		super(context, resource, textViewResourceId, list);
		
		this.multiAutoCompleteItems = new HashMap<Integer, MultiAutoCompleteItem>();
		if (list != null && !list.isEmpty()) {
			Iterator<MultiAutoCompleteItem> it = list.iterator();
			while (it.hasNext()) {
				MultiAutoCompleteItem autoCompleteItem = it.next();
				// The key is the map's size before the put, so the keys run 0, 1, 2… and match
				// list positions.
				multiAutoCompleteItems.put(multiAutoCompleteItems.size(), autoCompleteItem);
			}
		}
		
		mContext = context;
		this.textViewResourceId = textViewResourceId;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			// Recycled views are reused, and a new one is inflated without a parent only when
			// convertView is null.
			v = vi.inflate(resource, null);
		}

		TextView tv = (TextView) v.findViewById(textViewResourceId);
		MultiAutoCompleteItem item = multiAutoCompleteItems.get(position);
		tv.setText(item.getName());

		return v;
	}

}
