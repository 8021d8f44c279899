/*
 * Fixed-width TT record of type, format, 120-byte text and terminator, 124 characters for
 * single-byte text, built through setters or parsed from a stream.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;

public class TT_Record extends Record {

	private static final long serialVersionUID = 349363279748634859L;
	private String mRecType;
	private String mRecFormat;
	private String mText;
	private static final int REC_TEXT_LENGTH = 120;	
	
	/**
	 * Format and text stay null until their setters run.
	 */
	public TT_Record() {
		setRecType("TT");
		setRecTerm("*");
	}
	
	/**
	 * @return the mText
	 */
	public String getText() {
		return mText;
	}

	/**
	 * @param token the mText to set
	 */
	public void setText(String token) {
		this.mText = formatRec(token, REC_TEXT_LENGTH);
	}

	@Override
	public int getLength() {
		return toString().length();
	}

	@Override
	public void setRecType(String recType) {
		this.mRecType = formatRec(recType, 2);
	}

	@Override
	public String getRecType() {
		return mRecType;
	}

	@Override
	public void setRecFormat(String recFormat) {
		this.mRecFormat = formatRec(recFormat, 1);
	}

	@Override
	public String getRecFormat() {
		return mRecFormat;
	}

	@Override
	public String toString() {
		return getRecType() + getRecFormat()  + getText() + getRecTerm();
	}
	
	/**
	 * Reads from the format byte on, so the two-character type must already be consumed. The
	 * 121-byte buffers fit the 120-byte text, a fresh zeroed buffer per field keeps earlier bytes
	 * out, and the setters' trim drops trailing NULs.
	 */
	public TT_Record(ByteArrayInputStream reader) {
		byte[] tmp = new byte[121];
		
	    setRecType("TT");
	    reader.read(tmp,0,1);
		setRecFormat(new String(tmp));
		
		tmp = new byte[121];
		reader.read(tmp,0,REC_TEXT_LENGTH);
		setText(new String(tmp));
		
		tmp = new byte[121];
		reader.read(tmp,0,1);
		setRecTerm(new String(tmp));
	}

}
