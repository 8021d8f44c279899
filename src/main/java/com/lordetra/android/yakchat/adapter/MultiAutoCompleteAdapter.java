/*
 * Offers contact suggestions for a multi-contact entry field and tracks which contacts have been
 * picked. Unpicked candidates live in multiAutoCompleteItems under keys kept contiguous from 0.
 * Picked ones live in contactsToSend, and subItems holds the list the dropdown currently shows.
 * ContactsNamesFilter builds subItems from the candidates by case-insensitive prefix match. The
 * add methods move a contact from the candidates to the picked list and close the gap in the keys,
 * while removeContactToSend appends it back at the next free key. getCount, getItem and getView
 * all read subItems, so positions passed to addContactToSend refer to the filtered list.
 */
package com.lordetra.android.yakchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiAutoCompleteAdapter extends ArrayAdapter<MultiAutoCompleteItem> {
	/**
	 * Candidate contacts not yet picked, keyed 0 to size-1; the methods below rely on that
	 * unbroken run of keys, appending at key size() and shifting later entries down on removal.
	 */
	protected HashMap<Integer, MultiAutoCompleteItem> multiAutoCompleteItems = new HashMap<Integer, MultiAutoCompleteItem>();
	protected ContactsNamesFilter autoCompleteFilter;
	private List<MultiAutoCompleteItem> subItems = new ArrayList<MultiAutoCompleteItem>();
	/**
	 * Starts with the constructor's objects, so those contacts count as already picked.
	 */
	protected List<MultiAutoCompleteItem> contactsToSend = new ArrayList<MultiAutoCompleteItem>();
	private String contactsToView = "";
	protected Context mContext;
	private int resource;
	private int textViewResourceId;

	public MultiAutoCompleteAdapter(Context context, int resource,
			int textViewResourceId, List<MultiAutoCompleteItem> objects) {
		super(context, resource, textViewResourceId, objects);
		if(objects != null && !objects.isEmpty()){
			contactsToSend.addAll(objects);
		}
		getSubItems().addAll(multiAutoCompleteItems.values());
		mContext = context;
		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
	}
	
	
	/**
	 * Appends each picked name with a comma; a space follows while the running count is below the
	 * size of subItems, so two picked names with three shown items give "A, B, ".
	 */
	public String getContactsToSendNames(){
		String result = "";
		int position = 0;
		for (MultiAutoCompleteItem item : contactsToSend) {
			result += item.getName() + "," + (++position < getSubItems().size() ? " " : "");
		}
		return result;
	}
	/**
	 * Position indexes the filtered subItems list; the matching map entry is then found by value.
	 */
	public void addContactToSend(int position){
		MultiAutoCompleteItem newContact = getSubItems().get(position);
		if(!contactsToSend.contains(newContact)){
			contactsToSend.add(newContact);
			for(Map.Entry<Integer, MultiAutoCompleteItem> thisEntry : multiAutoCompleteItems.entrySet()){
				if(thisEntry.getValue().equals(newContact)){
					// Closes the gap: with keys 0 to 3 and the match at key 1, entries 2 and 3
					// move to keys 1 and 2 and key 3 is removed.
					for(int i = thisEntry.getKey(); i < (multiAutoCompleteItems.size()-1); i++){
						multiAutoCompleteItems.put(i, multiAutoCompleteItems.get(i+1));
					}
					multiAutoCompleteItems.remove(multiAutoCompleteItems.size()-1);
					
					this.notifyDataSetChanged();
					// Leaving the loop here avoids resuming iteration over a map that the remove
					// above has just changed.
					break;
				}
			}
			
		}
	}
	/**
	 * Unlike addContactToSend, position here is a key of multiAutoCompleteItems rather than an
	 * index into the filtered list.
	 */
	public void addContactToSendFromAllContacts(int position){
		MultiAutoCompleteItem newContact = multiAutoCompleteItems.get(position);
		if(!contactsToSend.contains(newContact)){
			contactsToSend.add(newContact);
			for(int i = position; i < (multiAutoCompleteItems.size()-1); i++){
				multiAutoCompleteItems.put(i, multiAutoCompleteItems.get(i+1));
			}
			multiAutoCompleteItems.remove(multiAutoCompleteItems.size()-1);
			this.notifyDataSetChanged();			
		}
	}
	/**
	 * Out-of-range positions are ignored; the contact goes back as a candidate at the next key,
	 * size(), without a data change notification.
	 */
	public void removeContactToSend(int position){
		if(contactsToSend.size() > position){
			multiAutoCompleteItems.put(multiAutoCompleteItems.size(), contactsToSend.get(position));
			contactsToSend.remove(position);
		}
	}
	public boolean isInMultiAutoCompleteItems(MultiAutoCompleteItem item){
		if(multiAutoCompleteItems.size() > 0){
			for (MultiAutoCompleteItem element : multiAutoCompleteItems.values()) {
				if(element.equals(item)){
					return true;
				}
			}
		}
		return false;
	}
	public boolean isInContactsToSend(MultiAutoCompleteItem item){
		for (MultiAutoCompleteItem user : contactsToSend) {
			if(user.equals(item)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Appends each item not already picked at the next key, while subItems receives every item in
	 * the list, picked or not; an empty list changes nothing.
	 */
	public void addMultiAutoCompleteItems(List<MultiAutoCompleteItem> autoCompleteItems){
		if(!autoCompleteItems.isEmpty()){
			for (MultiAutoCompleteItem autoCompleteItem : autoCompleteItems) {
				if(!isInContactsToSend(autoCompleteItem)){
					multiAutoCompleteItems.put(multiAutoCompleteItems.size(), autoCompleteItem);		
				}				
			}
			getSubItems().addAll(autoCompleteItems);
		}
	}

	@Override
	public int getCount() {
		return getSubItems().size();
	}

	@Override
	public MultiAutoCompleteItem getItem(int position) {
		// Returns null rather than throwing for a position past the end of the shown list.
		return (getSubItems() != null && getSubItems().size() > position) ? getSubItems().get(position) : null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when given one; only a fresh row is inflated from the layout
		// resource passed to the constructor.
		if(convertView == null){
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(resource, null);
        }
        TextView tv;
        tv = (TextView)convertView.findViewById(textViewResourceId);
        tv.setText(getSubItems().get(position).getName());
        return convertView;
	}

	public Filter getFilter(){
		if(autoCompleteFilter == null){
			autoCompleteFilter = new ContactsNamesFilter();
		}
		return autoCompleteFilter;
	}
	
	/**
	 * Returns the live map, so a caller that changes it must keep the keys contiguous from 0.
	 */
	public HashMap<Integer, MultiAutoCompleteItem> getMultiAutoCompleteItems() {
		return multiAutoCompleteItems;
	}



	public ArrayList<MultiAutoCompleteItem> getContactsToSend() {
		// The cast holds since the field starts as an ArrayList and its setter accepts only
		// ArrayList.
		return (ArrayList<MultiAutoCompleteItem>) contactsToSend;
	}


	public void setContactsToSend(ArrayList<MultiAutoCompleteItem> contactsToSend) {
		this.contactsToSend = contactsToSend;
	}
	public void setSubItems(List<MultiAutoCompleteItem> subItems) {
		this.subItems = subItems;
	}
	/**
	 * performFiltering works on a copy of the candidate values and returns a new list;
	 * publishResults then swaps that list in as subItems.
	 */
	private class ContactsNamesFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			ArrayList<MultiAutoCompleteItem> filtered = new ArrayList<MultiAutoCompleteItem>();
			// Copying the values gives the loop a snapshot, since Filter runs this method off the
			// UI thread while the add methods may change the map.
			List<MultiAutoCompleteItem> items = new ArrayList<MultiAutoCompleteItem>(multiAutoCompleteItems.values());
			if(constraint != null && constraint.toString().length() > 0){
				CharSequence lowerCaseConstraint = constraint.toString().toLowerCase();
				for(MultiAutoCompleteItem item : items){
					// A name shorter than the constraint is compared with the constraint cut to its
					// length, for this item only.
					CharSequence itemConstraint = lowerCaseConstraint;
					if(item.getName().length() <  itemConstraint.length()){
						itemConstraint = itemConstraint.subSequence(0, item.getName().length());
					}
					// Prefix test: the name's first characters, as many as the constraint has,
					// must contain the constraint, so "jo" keeps "John" and drops "Ajo".
					if(item.getName().toLowerCase().substring(0, itemConstraint.length()).contains(itemConstraint)){
						filtered.add(item);
					}
				}
				result.count = filtered.size();
				result.values = filtered;
			}else{
				for(MultiAutoCompleteItem item : multiAutoCompleteItems.values()){
					filtered.add(item);
				}
				result.count = filtered.size();
				result.values = filtered;
			}
			return result;
			
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The old list object is emptied before the reference is replaced with the filter
			// result.
			getSubItems().clear();
			setSubItems((List<MultiAutoCompleteItem>) results.values);
			// No matches invalidates the dataset instead of reporting a change.
			if(results.count > 0){
				notifyDataSetChanged();
			}else{
				notifyDataSetInvalidated();
			}
		}
		
	}


	public List<MultiAutoCompleteItem> getSubItems() {
		return subItems;
	}


	public String getContactsToView() {
		return contactsToView;
	}


	public void setContactsToView(String contactsToView) {
		this.contactsToView = contactsToView;
	}
}
