/*
 * Holds a "CN" record of ten counter fields, each formatted to 4 chars. toString writes type,
 * format, counts one to ten and the terminator. The StringReader and ByteArrayInputStream
 * constructors read format, the ten counts and the terminator in that same sequence. They start
 * after the two-char type, which they set rather than read. The no-argument constructor sets only
 * type and terminator, so format and every count must be set before toString or getLength.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class CN_Record extends Record {
	private static final long serialVersionUID = -2923780007678701553L;
	private String mRecType;
	private String mRecFormat;
	private String mCount1;
	private String mCount2;
	private String mCount3;
	private String mCount4;
	private String mCount5;
	private String mCount6;
	private String mCount7;
	private String mCount8;
	private String mCount9;
	private String mCount10;
	
	/**
	 * One width for all ten counts, so the body parsed after the type is 1 + 10 × 4 + 1 = 42
	 * chars.
	 */
	private static final int REC_COUNT_LENGTH = 4;
	
	
	public CN_Record() {
		this.setRecType("CN");
		this.setRecTerm("*");
	}

	@Override
	public int getLength() {
		return this.toString().length();
	}

	@Override
	public void setRecType(String mRecType) {
		this.mRecType = this.formatRec(mRecType, 2);

	}

	@Override
	public String getRecType() {
		return mRecType;
	}

	@Override
	public void setRecFormat(String mRecFormat) {
		this.mRecFormat = this.formatRec(mRecFormat, 1);
	}

	@Override
	public String getRecFormat() {
		return mRecFormat;
	}
	
	@Override
	public String toString() {
		// Counts are joined with no separators, so field boundaries exist only by width; the parse
		// order below mirrors this sequence.
		return this.getRecType() + this.getRecFormat() + this.getCount1() + this.getCount2() + this.getCount3() + this.getCount4() + this.getCount5() + this.getCount6() + this.getCount7() 
				+ this.getCount8() + this.getCount9() + this.getCount10()+ this.getRecTerm();
	}
	public CN_Record(StringReader reader)  throws IOException {
		// Fields are read in toString order; each read must consume exactly its width for the next
		// count to line up.
		char[] tmp = new char[512];
		this.setRecType("CN");
		reader.read(tmp, 0,1);
		this.setRecFormat(new String(tmp));
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount1(new String(tmp));
		
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount2(new String(tmp));
		
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount3(new String(tmp));
		
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount4(new String(tmp));
		
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount5(new String(tmp));
		
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount6(new String(tmp));
		
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount7(new String(tmp));
		
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount8(new String(tmp));
		
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount9(new String(tmp));	
		
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount10(new String(tmp));
		
		// The terminator is the last char of the record; reading it leaves the reader at whatever
		// follows.
		reader.read(tmp, 0,1);
		this.setRecTerm(new String(tmp));
	}
	public CN_Record(ByteArrayInputStream reader) {
		this.setRecType("CN");
		// Five bytes is one more than the widest field here, a 4-byte count; a new zeroed buffer
		// per field keeps earlier bytes out of later strings.
		byte[] tmp = new byte[5];
		reader.read(tmp, 0,1);
		this.setRecFormat(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount1(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount2(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount3(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount4(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount5(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount6(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount7(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount8(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount9(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,REC_COUNT_LENGTH);
		this.setCount10(new String(tmp));
		
		tmp = new byte[5];
		reader.read(tmp, 0,1);
		this.setRecTerm(new String(tmp));
		
	}

	/**
	 * Each count setter formats to REC_COUNT_LENGTH, so values set directly and values parsed from
	 * a stream are stored the same way.
	 */
	public void setCount1(String count1) {
		this.mCount1 = this.formatRec(count1, REC_COUNT_LENGTH);
	}

	public String getCount1() {
		return mCount1;
	}

	public void setCount2(String count2) {
		this.mCount2 = this.formatRec(count2, REC_COUNT_LENGTH);
	}

	public String getCount2() {
		return mCount2;
	}

	public void setCount3(String count3) {
		this.mCount3 = this.formatRec(count3, REC_COUNT_LENGTH);
	}

	public String getCount3() {
		return mCount3;
	}

	public void setCount4(String mCount4) {
		this.mCount4 = this.formatRec(mCount4, REC_COUNT_LENGTH);
	}

	public String getCount4() {
		return mCount4;
	}

	public void setCount5(String mCount5) {
		this.mCount5 = this.formatRec(mCount5, REC_COUNT_LENGTH);
	}

	public String getCount5() {
		return mCount5;
	}

	public void setCount6(String mCount6) {
		this.mCount6 = this.formatRec(mCount6, REC_COUNT_LENGTH);
	}

	public String getCount6() {
		return mCount6;
	}

	public void setCount7(String mCount7) {
		this.mCount7 = this.formatRec(mCount7, REC_COUNT_LENGTH);
	}

	public String getCount7() {
		return mCount7;
	}

	public void setCount8(String mCount8) {
		this.mCount8 = this.formatRec(mCount8, REC_COUNT_LENGTH);
	}

	public String getCount8() {
		return mCount8;
	}

	public void setCount9(String mCount9) {
		this.mCount9 = this.formatRec(mCount9, REC_COUNT_LENGTH);
	}

	public String getCount9() {
		return mCount9;
	}

	/**
	 * The tenth count is the last field before the terminator in both toString and the parsers.
	 */
	public void setCount10(String mCount10) {
		this.mCount10 = this.formatRec(mCount10, REC_COUNT_LENGTH);
	}

	public String getCount10() {
		return mCount10;
	}

}
