/*
 * Fixed-width SJ record: setters fit each field to its width, and toString joins type, format,
 * 30-byte text and terminator, 34 characters for single-byte text. The reader constructors parse
 * from the format character on, so the two-character type must already be consumed. The
 * transaction-type character read after the format is held in mRecTransType and not put into
 * toString.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class SJ_Record extends Record {

	private static final long serialVersionUID = -4690209937922858914L;
	private static final int REC_TEXT_LENGTH = 30;
	private static final int REC_TRANS_TYPE_LENGTH = 1;

	private String mRecFormat = "";
	private String mRecType = "";
	private String mRecTransType = "";
	private String mText = "";
	
	public SJ_Record() {
		setRecType("SJ");
	}
	
	/**
	 * Each field gets a fresh zeroed buffer; new String decodes all 1024 bytes with the platform
	 * charset, and the setter's trim drops the trailing NULs. A read of 'A' therefore becomes "A",
	 * and an exhausted stream leaves the field all spaces.
	 */
	public SJ_Record(ByteArrayInputStream reader) {
		byte[] tmpBytes = new byte[1024];
				
	    setRecType("SJ");
	    reader.read(tmpBytes,0,REC_TRANS_TYPE_LENGTH);
		setRecFormat(new String(tmpBytes));
		
		tmpBytes = new byte[1024];
		reader.read(tmpBytes,0,REC_TRANS_TYPE_LENGTH);
		setRecTransType(new String(tmpBytes));
		
		tmpBytes = new byte[1024];
		reader.read(tmpBytes,0,REC_TEXT_LENGTH);
		setText(new String(tmpBytes));
		
		tmpBytes = new byte[1024];
		reader.read(tmpBytes,0,REC_TRANS_TYPE_LENGTH);
		setRecTerm(new String(tmpBytes));
	}
	
	/**
	 * tmp is reused, so positions past each read still hold earlier characters; the setters' trim
	 * and cut to width keep only the leading ones.
	 */
	public SJ_Record(StringReader reader) throws IOException {
		char[] tmp = new char[1024];
	
	    setRecType("SJ");
	    reader.read(tmp,0,REC_TRANS_TYPE_LENGTH);
		setRecFormat(new String(tmp));
		
		reader.read(tmp,0,REC_TRANS_TYPE_LENGTH);
		setRecTransType(new String(tmp));
		
		reader.read(tmp,0,REC_TEXT_LENGTH);
		setText(new String(tmp));
		
		reader.read(tmp,0,REC_TRANS_TYPE_LENGTH);
		setRecTerm(new String(tmp));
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
	public int getLength() {
		return toString().length();
	}

	@Override
	public String toString() {
		return getRecType() + getRecFormat()  + getText() + getRecTerm();
	}

	public void setRecTransType(String mRecTransType) {
		this.mRecTransType = mRecTransType;
		this.mRecTransType = formatRec(mRecTransType, 1);
	}

	public String getRecTransType() {
		return mRecTransType;
	}

}
