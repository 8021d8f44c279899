/*
 * Defines the record wire format: shared field widths, two-letter record type codes, the total
 * length of each record type, contact status and blocked codes, and one-letter transaction type
 * codes. Record classes such as YU_Record implement this interface to use the widths and codes
 * unqualified.
 */
package com.lordetra.android.yakchat.api.constants;

/**
 * Record constant class
 * This class contains constant of records format. 
 */
public interface RecordConstants {
	/**
	 * These widths are shared by every record type, with the type code first and the terminator
	 * last.
	 */
	public static final int REC_TYPE_LENGTH              	= 2;
	public static final int REC_FORMAT_LENGTH            	= 1;
	public static final int REC_TRANS_TYPE               	= 1;
	public static final int REC_TERM_LENGTH              	= 1;
	
	/**
	 * Each code is exactly REC_TYPE_LENGTH characters long, so it fills the type field with no
	 * padding.
	 */
	public static final String REC_TYPE_YU              	= "YU",	
							   REC_TYPE_DE	             	= "DE",
					           REC_TYPE_YC              	= "YC",
					           REC_TYPE_ER	            	= "ER",
					           REC_TYPE_AD	            	= "AD",
					           REC_TYPE_YA	            	= "YA",
					           REC_TYPE_EM	            	= "EM",
					           REC_TYPE_CC	            	= "CC",
					           REC_TYPE_CU	            	= "CU",
					           REC_TYPE_CM	            	= "CM",
					           REC_TYPE_CN	            	= "CN",
					           REC_TYPE_SJ	            	= "SJ",
					           REC_TYPE_CI	            	= "CI",
					           REC_TYPE_RJ	            	= "RJ",
					           REC_TYPE_FQ	            	= "FQ",
					           REC_TYPE_FL	            	= "FL",
					           REC_TYPE_MT	            	= "MT",
					           REC_TYPE_ME	            	= "ME",
					           REC_TYPE_TT	            	= "TT";
	
	/**
	 * These are the blocked codes, "Y" or "N", which go in a one-character field such as YU's
	 * blocked field.
	 */
	public static final String CONTACT_STATUS_ACTIVE 		= "S",
							   CONTACT_BLOCKED_YES           = "Y",
				               CONTACT_BLOCKED_NO            = "N";
	
	/**
	 * These are the full record lengths including type and terminator. For example, YU's 351
	 * equals the sum of the widths in YU_Record. CN's length is 0.
	 */
	public static final int    REC_TYPE_AD_LENGTH           = 244;
	public static final int    REC_TYPE_CC_LENGTH           = 181;
	public static final int    REC_TYPE_CU_LENGTH           = 361;
	public static final int    REC_TYPE_CM_LENGTH           = 184; 
	public static final int    REC_TYPE_CN_LENGTH           = 0;
	public static final int    REC_TYPE_SJ_LENGTH           = 35;
	public static final int    REC_TYPE_CI_LENGTH           = 34;
	public static final int    REC_TYPE_RJ_LENGTH           = 105;
	public static final int    REC_TYPE_YA_LENGTH           = 228;
	public static final int    REC_TYPE_EM_LENGTH           = 104;
	public static final int    REC_TYPE_FQ_LENGTH           = 9;
	public static final int    REC_TYPE_FL_LENGTH           = 14;
	public static final int    REC_TYPE_ME_LENGTH           = 240;
	public static final int    REC_TYPE_MT_LENGTH           = 7;
	public static final int    REC_TYPE_TT_LENGTH           = 124;
	public static final int    REC_TYPE_ER_LENGTH           = 15;
	public static final int    REC_TYPE_YC_LENGTH           = 171;
	public static final int    REC_TYPE_YU_LENGTH           = 351;
	
	/**
	 * These are one-letter transaction codes; L and Q are not among them.
	 */
	public static final String   TRANS_TYPE_A               = "A",
								 TRANS_TYPE_B               = "B",
								 TRANS_TYPE_C               = "C",
								 TRANS_TYPE_D               = "D",
								 TRANS_TYPE_E               = "E",
								 TRANS_TYPE_F               = "F",
								 TRANS_TYPE_G               = "G",
								 TRANS_TYPE_H               = "H",
								 TRANS_TYPE_I               = "I",
								 TRANS_TYPE_J               = "J",
								 TRANS_TYPE_K               = "K",
								 TRANS_TYPE_M               = "M",
								 TRANS_TYPE_N               = "N",
								 TRANS_TYPE_O               = "O",
								 TRANS_TYPE_P               = "P",
								 TRANS_TYPE_R               = "R",
								 TRANS_TYPE_S               = "S",
								 TRANS_TYPE_T               = "T",
								 TRANS_TYPE_U               = "U",
								 TRANS_TYPE_V               = "V",
								 TRANS_TYPE_W               = "W",
								 TRANS_TYPE_X               = "X",
								 TRANS_TYPE_Y               = "Y",
								 TRANS_TYPE_Z               = "Z";

	/**
	 * This is a separate code set for RJ records, and unlike the general set above it includes L.
	 */
	public static final String    RJ_TRANSTYPE_A             = "A",
								  RJ_TRANSTYPE_E             = "E",
								  RJ_TRANSTYPE_I             = "I",
								  RJ_TRANSTYPE_L             = "L";
}
