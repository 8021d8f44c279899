/*
 * Registry of record kinds: each constant pairs an int code, a two-letter token and a prototype
 * Record built at class load. getByTypeCode and getByType scan ALL_SINGLE_RECORD_TYPES to map a
 * code or token back to its entry, and getLength gives each kind's fixed width from a switch on
 * the code. Loading this class constructs one instance of every Record subclass listed, so their
 * constructors run at that point.
 */
package com.lordetra.android.yakchat.api;

import java.io.Serializable;

public class RecordType implements Serializable{
	private static final long serialVersionUID = -9082531450341420828L;
	public static final int REC_TYPE_AD = 101;	
	public static final  int REC_TYPE_CI = 102;
	public static final  int REC_TYPE_CN = 103;
	public static final  int REC_TYPE_EM = 104;
	public static final  int REC_TYPE_ER = 105;
	public static final  int REC_TYPE_FL = 106;
	public static final  int REC_TYPE_FQ = 107;
	public static final  int REC_TYPE_ME = 108;
	public static final  int REC_TYPE_MT = 109;
	public static final  int REC_TYPE_RJ = 110;
	public static final  int REC_TYPE_SJ = 111;
	public static final  int REC_TYPE_TT = 112;
	public static final  int REC_TYPE_YA = 113;
	public static final  int REC_TYPE_YC = 114;
	public static final  int REC_TYPE_YU = 115;
	public static final  int REC_TYPE_CC = 116;
	public static final  int REC_TYPE_CM = 117;
	public static final  int REC_TYPE_CU = 118;
	/**
	 * Holds all 18 codes, 101 to 118, with CU placed before CM rather than in numeric order.
	 */
	public static final  int[] RECORD_TYPES = {REC_TYPE_AD, REC_TYPE_CI, REC_TYPE_CN, REC_TYPE_EM, 
											  REC_TYPE_ER, REC_TYPE_FL, REC_TYPE_FQ, REC_TYPE_ME,
											  REC_TYPE_MT, REC_TYPE_RJ, REC_TYPE_SJ, REC_TYPE_TT, 
											  REC_TYPE_YA, REC_TYPE_YC, REC_TYPE_YU, REC_TYPE_CC, REC_TYPE_CU, REC_TYPE_CM};
	

	/**
	 * Static fields initialise in textual order, so these instances exist before
	 * ALL_SINGLE_RECORD_TYPES below is built; declaring that array above them would fill it with
	 * nulls and break both lookups.
	 */
	public static RecordType RecordTypeAD = new RecordType(REC_TYPE_AD, new AD_Record(), "AD", 244);
	public static RecordType RecordTypeCI = new RecordType(REC_TYPE_CI, new CI_Record(), "CI", 34);
	public static RecordType RecordTypeCN = new RecordType(REC_TYPE_CN, new CN_Record(), "CN", 0);
	public static RecordType RecordTypeEM = new RecordType(REC_TYPE_EM, new EM_Record(), "EM", 104);
	public static RecordType RecordTypeER = new RecordType(REC_TYPE_ER, new ER_Record(), "ER", 15);
	public static RecordType RecordTypeFL = new RecordType(REC_TYPE_FL, new FL_Record(), "FL", 14);
	public static RecordType RecordTypeFQ = new RecordType(REC_TYPE_FQ, new FQ_Record(), "FQ", 9);
	public static RecordType RecordTypeME = new RecordType(REC_TYPE_ME, new ME_Record(), "ME", 240);
	public static RecordType RecordTypeMT = new RecordType(REC_TYPE_MT, new MT_Record(), "MT", 7);
	public static RecordType RecordTypeRJ = new RecordType(REC_TYPE_RJ, new RJ_Record(), "RJ", 105);
	public static RecordType RecordTypeSJ = new RecordType(REC_TYPE_SJ, new SJ_Record(), "SJ", 35);
	public static RecordType RecordTypeTT = new RecordType(REC_TYPE_TT, new TT_Record(), "TT", 124);
	public static RecordType RecordTypeYA = new RecordType(REC_TYPE_YA, new YA_Record(), "YA", 228);
	public static RecordType RecordTypeYC = new RecordType(REC_TYPE_YC, new YC_Record(), "YC", 171);
	public static RecordType RecordTypeYU = new RecordType(REC_TYPE_YU, new YU_Record(), "YU", 351);
	public static RecordType RecordTypeCC = new RecordType(REC_TYPE_CC, new CC_Record(), "CC", 181);
	public static RecordType RecordTypeCM = new RecordType(REC_TYPE_CM, new CM_Record(), "CM", 184);
	public static RecordType RecordTypeCU = new RecordType(REC_TYPE_CU, new CU_Record(), "CU", 361);
	
	// all
	public static RecordType[] ALL_SINGLE_RECORD_TYPES = {RecordTypeAD, RecordTypeCI, RecordTypeCN, RecordTypeEM, 
	  													  RecordTypeER, RecordTypeFL, RecordTypeFQ, RecordTypeME,
	  													  RecordTypeMT, RecordTypeRJ, RecordTypeSJ, RecordTypeTT, 
	  													  RecordTypeYA, RecordTypeYC, RecordTypeCC,RecordTypeCU, RecordTypeCM, RecordTypeYU};
	
	/**
	 * Code between 101 and 118, matching one case of getLength's switch.
	 */
	private int typeCode;
	/**
	 * Prototype instance; getRecord returns this same object on each call.
	 */
	private Record record;
	private String recordToken;
	
	/**
	 * The length argument is not stored; getLength derives the width from typeCode, whose switch
	 * values equal the ones passed here, so a width changed here must also change in the switch.
	 */
	private RecordType(int typeCode, Record record, String recordToken, int length) {
		this.typeCode = typeCode;
		this.record = record;
		setRecordToken(recordToken);
	}
	
	public Record getRecord() {
		return record;
	}
	
	public int getTypeCode() {
		return typeCode;
	}

	/**
	 * getByType compares against the current token, so changing it here changes which string finds
	 * this entry.
	 */
	public void setRecordToken(String recordToken) {
		this.recordToken = recordToken;
	}

	public String getRecordToken() {
		return recordToken;
	}
	
	/**
	 * Linear scan returning the first entry with the code, or null if none matches, e.g. 111 gives
	 * RecordTypeSJ and 100 gives null.
	 */
	public static RecordType getByTypeCode(int typeCode) {  
		for (RecordType recordType : ALL_SINGLE_RECORD_TYPES) {
			if (recordType.typeCode == typeCode) 
				return recordType;
		}

		return null;
	}
	
	/**
	 * Exact, case-sensitive match: "SJ" finds RecordTypeSJ, while "sj", "SJ " or null give null.
	 */
	public static RecordType getByType(String recType) {  
		for (RecordType recordType : ALL_SINGLE_RECORD_TYPES) {
			if (recordType.recordToken.equals(recType)) 
				return recordType;
		}

		return null;
	}

	/**
	 * Width in characters for each code; CN's width is 0, and every instance has a listed code
	 * since the constructor is private.
	 */
	public  int getLength() {
		int length = 0;
		
		switch (typeCode) {
			case REC_TYPE_AD:
				length = 244;
				break;
				
		    case REC_TYPE_CI:
		    	length = 34;
		    	break;
		    	
		    case REC_TYPE_CN:
		    	length = 0;
		    	break;
		    	
		    case REC_TYPE_EM:
		    	length = 104;
		    	break;

		    case REC_TYPE_ER:
		    	length = 15;
		    	break;

		    case REC_TYPE_FL:
		    	length = 14;
		    	break;

		    case REC_TYPE_FQ:
		    	length = 9;
		    	break;

		    case REC_TYPE_ME:
		    	length = 240;
		    	break;
		    	
		    case REC_TYPE_MT:
		    	length = 7;
		    	break;

		    case REC_TYPE_RJ:
		    	length = 105;
		    	break;

		    case REC_TYPE_SJ:
		    	length = 35;
		    	break;

		    case REC_TYPE_TT:
		    	length = 124;
		    	break;

		    case REC_TYPE_YA:
		    	length = 228;
		    	break;
		    	
		    case REC_TYPE_YC:
		    	length = 171;
		    	break;
		    	
		    case REC_TYPE_YU:
		    	length = 351;
		    	break;
		    	
		    case REC_TYPE_CC:
		    	length = 181;
		    	break;	
			case REC_TYPE_CM:
		    	length = 184;
		    	break;	
		    case REC_TYPE_CU:
		    	length = 361;
		    	break;		
											
			
			}
		
		return length;
	}

}
