/*
 * Carries a short text record tagged "CI": setText formats the value at width 30, toString joins
 * type, format, text and terminator, and both constructors parse format, text and terminator in
 * that order after the type.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class CI_Record extends Record {
	private static final long serialVersionUID = 98189710177976189L;
	private String mText;
	private String mRecType;
	private String mRecFormat;
	
	/**
	 * Used by setText and by both parsing constructors, so a change alters the record layout in
	 * both directions.
	 */
	private static final int REC_TEXT_LENGTH=30;
	public CI_Record() {
		this.setRecType("CI");
		this.setRecTerm("*");
	}

	public String getText() {
		return this.mText;
	}

	public void setText(String text) {
		this.mText = this.formatRec(text, REC_TEXT_LENGTH);
	}

	@Override
	public String toString() {
		return this.getRecType() + this.getRecFormat() +  this.getText() + this.getRecTerm() ;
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
	/**
	 * Reads 1 + 30 + 1 = 32 chars from the current position; the type code is set, not read.
	 */
	public CI_Record(StringReader reader) throws IOException {
		char[] tmp = new char[1024];
		this.setRecType("CI");
		reader.read(tmp, 0,1);
		this.setRecFormat(new String(tmp));

		reader.read(tmp, 0,REC_TEXT_LENGTH);
		this.setText(new String(tmp));

		reader.read(tmp, 0,1);
		this.setRecTerm(new String(tmp));
	}

	public CI_Record(ByteArrayInputStream bis)  {
		this.setRecType("CI");
		// A new 100-byte buffer per field leaves no byte of the format in the text string.
		byte[] tmp = new byte[100];
		bis.read(tmp, 0,1);
		this.setRecFormat(new String(tmp));
		
		tmp = new byte[100];
		bis.read(tmp, 0,REC_TEXT_LENGTH);
		this.setText(new String(tmp));

		tmp = new byte[100];
		bis.read(tmp, 0,1);
		this.setRecTerm(new String(tmp));
		
		
	}

}
