/*
 * Holds parsed records in insertion order; getRecords returns the live Vector, so callers' changes
 * affect this result.
 */
package com.lordetra.android.yakchat.api;

import java.util.Vector;

public class TransactionResult {
	
	private Vector<Record> records;
	
	public TransactionResult() {
		records = new Vector<Record>();
	}
	
	public Vector<Record> getRecords() {
		return records;
	}
	
	public void addRecord(Record rec) {
		records.add(rec);
	}

}
