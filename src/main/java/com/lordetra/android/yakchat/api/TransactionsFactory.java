/*
 * Maps a two-letter token to one shared Record instance, built once in the static block from
 * RecordType's tokens; getTransactionProcessor hands back that same instance on every call.
 */
package com.lordetra.android.yakchat.api;

import java.util.HashMap;

public final class TransactionsFactory {
	
	private static final HashMap<String, Record> TRANSACTIONS_MAP;
	
	
	static {
		// Covers 15 tokens; CC, CM and CU are not added, so those, unknown tokens and null all
		// return null. These instances are separate from RecordType's own prototypes.
		TRANSACTIONS_MAP = new HashMap<String, Record>();
		
		TRANSACTIONS_MAP.put(RecordType.RecordTypeAD.getRecordToken(), new AD_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeCI.getRecordToken(), new CI_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeCN.getRecordToken(), new CN_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeEM.getRecordToken(), new EM_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeER.getRecordToken(), new ER_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeFL.getRecordToken(), new FL_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeFQ.getRecordToken(), new FQ_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeME.getRecordToken(), new ME_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeMT.getRecordToken(), new MT_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeRJ.getRecordToken(), new RJ_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeSJ.getRecordToken(), new SJ_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeTT.getRecordToken(), new TT_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeYA.getRecordToken(), new YA_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeYC.getRecordToken(), new YC_Record());
		TRANSACTIONS_MAP.put(RecordType.RecordTypeYU.getRecordToken(), new YU_Record());
		
	}
	
	/**
	 * Callers share the returned object, so fields set through it are seen by later callers of the
	 * same token.
	 */
	public static Record getTransactionProcessor(String transactionType) {
		return TRANSACTIONS_MAP.get(transactionType);
	}

}
