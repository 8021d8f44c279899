/*
 * Binds rows of a receipts cursor, showing the trimmed "name" column in each row. When "dateread"
 * is not empty, the row also shows that value converted from seconds to a formatted date, sized
 * from the FontSizeListPref preference.
 */
package com.lordetra.android.yakchat.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.util.Date;

public class ReceiptsCursorAdapter extends SimpleCursorAdapter {
	
		
	private LayoutInflater mInflater;
	private Context mContext;
	private Activity mActivity;	
	private ReceiptsCursorAdapter receiptsCursorAdapter;
	private Dialog chatReceiptsDialog;
	
	public ReceiptsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Activity activity, Dialog chatReceiptsDialog) {
		super(context, layout, c, from, to);
		mContext = context;
		mActivity = activity;
		mInflater = LayoutInflater.from(mContext);
		receiptsCursorAdapter = this;
		this.chatReceiptsDialog = chatReceiptsDialog;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// super.getView binds the from/to columns first; the row returned below is the recycled
		// view, or a fresh item_reciepts layout when none was given.
		super.getView(position, convertView, parent);	

		final View row;
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.item_reciepts, null);
		} else {
			row = convertView;
		}
		
		final Cursor c = (Cursor) getItem(position);		
		
		TextView nameTxt = (TextView) row.findViewById(R.id.name);
		String uname = c.getString(c.getColumnIndex("name")).trim();
		nameTxt.setText(uname);		
		
		// Read for each row with "12.0" as default; it must parse as a float, since Float.valueOf
		// below throws otherwise.
		String textSize = yakSharedPreferences.getString("prefs", "FontSizeListPref","12.0");
			
		
		TextView timeTxt = (TextView) row.findViewById(R.id.time);	
		// Must not be null, as equals is called on it; a value of "90" becomes a Date of 90000 ms.
		String dateRead =  c.getString(c.getColumnIndex("dateread"));
		// An empty "dateread" leaves the time view as super.getView bound it, empty.
		if (!dateRead.equals("")) {
			// stored in seconds
			Date date = new Date(Long.parseLong(dateRead)*1000);

			timeTxt.setText(ApplicationUtils.formatDate(date,row.getContext()));
			timeTxt.setTextSize(Float.valueOf(textSize));		
			
		}
		
		return row;
	}
}
