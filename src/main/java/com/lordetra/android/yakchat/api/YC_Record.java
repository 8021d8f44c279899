/*
 * Fixed-width YC record of name, id, status, blocked flag and contact id. Setters fit each field
 * to its width, and toString joins type 2, format 1, name 60, id 100, status 1, blocked 1, contact
 * id 5 and terminator 1, giving 171 characters for single-byte text. Two constructors parse that
 * layout from the format character on, and getYakId and getLastLogin split the stored id on ";".
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class YC_Record extends Record {

	private static final long serialVersionUID = 9045228749499572487L;
	private static final int REC_NAME_LENGTH = 60;
	private static final int REC_YAK_ID_LENGTH = 100;
	private static final int REC_STATUS_LENGTH = 1;
	private static final int REC_BLOCKED_LENGTH = 1;
	private static final int REC_CONTACT_ID_LENGTH = 5;
	
	private String mRecFormat;
	private String mRecType;
	private String mName;
	private String mYakID;
	private String mStatus;
	private String mBlocked;
	private String mContactID;

	/**
	 * Format, name, id, status, blocked and contact id stay null until set.
	 */
	public YC_Record() {
		setRecType("YC");
		setRecTerm("*");
	}
	
	public YC_Record(String yakID, String yakName) {

		setYakID(yakID);
		setName(yakName);
		setRecType("YC");
		setRecTerm("*");
	}
	
	public void setName(String mName) {
		this.mName = formatRec(mName, REC_NAME_LENGTH);
	}
	public String getName() {
		return mName;
	}
	public void setYakID(String mYakID) {
		this.mYakID = formatRec(mYakID, REC_YAK_ID_LENGTH);
	}
	public String getYakID() {
		return mYakID;
	}

	@Override
	public int getLength() {
		return toString().length();
	}

	@Override
	public String toString() {
		return getRecType() + getRecFormat() + getName() + getYakID() + getStatus() + getBlocked() + getContactID() + getRecTerm();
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
	public void setStatus(String mStatus) {
		this.mStatus = formatRec(mStatus, REC_STATUS_LENGTH);
	}
	public String getStatus() {
		return mStatus;
	}
	public void setBlocked(String mBlocked) {
		this.mBlocked = formatRec(mBlocked, REC_BLOCKED_LENGTH);
	}
	public String getBlocked() {
		return mBlocked;
	}
	public void setContactID(String mContactID) {
		this.mContactID = formatRec(mContactID ,REC_CONTACT_ID_LENGTH);
	}
	public String getContactID() {
		return mContactID;
	}
	
	/**
	 * tmp is reused across fields, so after a read of n characters the positions past n still hold
	 * text from earlier fields; the setters' trim and cut to width keep only the leading
	 * characters.
	 */
	public YC_Record(StringReader reader) throws IOException {
		char[] tmp = new char[1024];
	
	    setRecType("YC");
	    reader.read(tmp,0,1);
		setRecFormat(new String(tmp));	
		
		reader.read(tmp,0,REC_NAME_LENGTH);
		setName(new String(tmp));
		
		reader.read(tmp,0,REC_YAK_ID_LENGTH);
		setYakID(new String(tmp));
		
		reader.read(tmp,0,REC_STATUS_LENGTH);
		setStatus(new String(tmp));
		
		reader.read(tmp,0,REC_BLOCKED_LENGTH);
		setBlocked(new String(tmp));
		
		reader.read(tmp,0, REC_CONTACT_ID_LENGTH);
		setContactID(new String(tmp));
		
		reader.read(tmp,0,1);
		setRecTerm(new String(tmp));
		

	}	
	
	/**
	 * Each field gets a fresh zeroed 102-byte buffer, large enough for the 100-byte id. The
	 * setters' trim drops trailing NULs, and an exhausted stream leaves a field all spaces.
	 */
	public YC_Record(ByteArrayInputStream reader) {
		byte[] tmp = new byte[102];
		
	    setRecType("YC");
	    reader.read(tmp,0,1);
		setRecFormat(new String(tmp));	
		
		tmp = new byte[102];
		reader.read(tmp,0,REC_NAME_LENGTH);
		setName(new String(tmp));
		
		tmp = new byte[102];
		reader.read(tmp,0,REC_YAK_ID_LENGTH);
		setYakID(new String(tmp));
		
		tmp = new byte[102];
		reader.read(tmp,0,REC_STATUS_LENGTH);
		setStatus(new String(tmp));
		
		tmp = new byte[102];
		reader.read(tmp,0,REC_BLOCKED_LENGTH);
		setBlocked(new String(tmp));
		
		tmp = new byte[102];
		reader.read(tmp,0, REC_CONTACT_ID_LENGTH);
		setContactID(new String(tmp));
		
		tmp = new byte[102];
		reader.read(tmp,0,1);
		setRecTerm(new String(tmp));
	}

	
	/**
	 * Returns the part before the first ";" of the padded id, e.g. "bob;7" is stored as "bob;7"
	 * plus 95 spaces and gives "bob". Without ";" the whole padded id comes back, trailing spaces
	 * included.
	 */
	public String getYakId() {
		
		String[] tokens = getYakID().split(";");
	
		return tokens[0];
	}
	
	public String getLastLogin() {
		
		// Second ";" segment, or null when there is none; the padding stays on it, so the example
		// above gives "7" plus 95 spaces.
		return getYakID().split(";").length > 1 ? getYakID().split(";")[1] : null;
	}

}
