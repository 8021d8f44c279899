/*
 * Collects outgoing records in insertion order and serialises them by concatenating each record's
 * toString, then appending a new MT trailer.
 */
package com.lordetra.android.yakchat.api;

import java.util.Vector;

public class Transaction {
	
	private Vector<Record> records = new Vector<Record>();
	public void addRecord(Record record) {
		records.add(record);
	}
	public Vector<Record> getRecords() {
		return records;
	}
	
	@Override
	public String toString() {
		String response = "";
		
		for (Record rec : getRecords()) {
			 response += rec.toString(); 
		}
		
		MT_Record mt = new MT_Record();
		// One more than the records added, e.g. 3 for two records.
		mt.setRecCount(records.size()+1);
		mt.setRecFormat("D");
		
		return response + mt.toString();
	}

}
