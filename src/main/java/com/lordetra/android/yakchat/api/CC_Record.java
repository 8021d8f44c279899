/*
 * Models a fixed-width contact record tagged "CC". Each setter passes its value through formatRec
 * with that field's width constant, and toString joins the fields in one fixed order. The two
 * stream constructors parse a body laid out in that same order. Every constructor sets the type
 * code rather than reading it, so parsers expect input positioned just after it. getYakId and
 * getLastLogin then split the stored yak ID on ';'.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class CC_Record extends Record {
	private static final long serialVersionUID = 9045228749499572487L;
	private String mRecType;
	private String mRecFormat;
	private String mYakID;
	private String mName;
	private String mStatus;
	private String mBlocked;
	private String mContactID;
	private String userID;
	
	/**
	 * Field widths shared by the setters and both reading constructors; changing one shifts every
	 * later field in the layout.
	 */
	private static final int REC_USERID_LENGTH=10;
	private static final int REC_YAK_ID_LENGTH= 100;
	private static final int REC_NAME_LENGTH= 60;
	private static final int REC_BLOCKED_LENGTH= 1;
	private static final int REC_CONTACT_ID_LENGTH= 5;
	private static final int REC_STATUS_LENGTH= 1;

	/**
	 * Leaves format and every data field null; set them before toString or getLength, since
	 * concatenating a null field writes the text "null".
	 */
	public CC_Record() {
		this.setRecType("CC");
		this.setRecTerm("*");
	}

	public CC_Record( String friendYakId, String friendYakName) {
		this.setYakID(friendYakId);
		this.setName(friendYakName);
		this.setRecType("CC");
		this.setRecTerm("*");
	}
	public void setUserID(String uid){
		this.userID = this.formatRec(uid, REC_USERID_LENGTH);
	}
	public String getUserID(){
		return this.userID;
	}
	public void setName(String mName) {
		this.mName = this.formatRec(mName, REC_NAME_LENGTH);
	}

	public String getName() {
		return mName;
	}

	public void setYakID(String mYakID) {
		this.mYakID = this.formatRec(mYakID, REC_YAK_ID_LENGTH);
	}

	public String getYakID() {
		return mYakID;
	}

	@Override
	public int getLength() {
		return this.toString().length();
	}

	@Override
	public String toString() {
		// Field order here must match the read order in both parsing constructors, or a written
		// record will not parse back.
		return getRecType() + getRecFormat() +getUserID() + getName()
				+ getYakID() + getStatus()  + getBlocked() + getContactID()+ getRecTerm();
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

	public void setStatus(String mStatus) {
		this.mStatus = this.formatRec(mStatus, REC_STATUS_LENGTH);
	}

	public String getStatus() {
		return mStatus;
	}

	public void setBlocked(String mBlocked) {
		this.mBlocked = this.formatRec(mBlocked, REC_BLOCKED_LENGTH);
	}

	public String getBlocked() {
		return mBlocked;
	}

	public void setContactID(String mContactID) {
		this.mContactID = this.formatRec(mContactID, REC_CONTACT_ID_LENGTH);
	}

	public String getContactID() {
		return mContactID;
	}
	/**
	 * Consumes 1 + 10 + 60 + 100 + 1 + 1 + 5 + 1 = 179 chars: format, user ID, name, yak ID,
	 * status, blocked, contact ID and terminator, in toString order after the type.
	 */
	public CC_Record(StringReader reader) throws IOException{
		char[] tmp = new char[1024];
		setRecType("CC");
		reader.read(tmp, 0,1);
		setRecFormat(new String(tmp));
		reader.read(tmp, 0,REC_USERID_LENGTH);
		setUserID(new String(tmp));
		reader.read(tmp, 0,REC_NAME_LENGTH);
		setName(new String(tmp));
		reader.read(tmp, 0,REC_YAK_ID_LENGTH);
		setYakID(new String(tmp));
		reader.read(tmp, 0,REC_STATUS_LENGTH);
		setStatus(new String(tmp));
		reader.read(tmp, 0,REC_BLOCKED_LENGTH);
		setBlocked(new String(tmp));
		reader.read(tmp, 0,REC_CONTACT_ID_LENGTH);
		setContactID(new String(tmp));
		reader.read(tmp, 0,1);
		setRecTerm(new String(tmp));
		
		
	}
	public CC_Record(ByteArrayInputStream reader) {
		this.setRecType("CC");
		// A fresh buffer per field keeps bytes from the previous read out of the next string; 102
		// bytes covers the widest field, the 100-byte yak ID. Bytes decode in the platform default
		// charset.
		byte[] tmp = new byte[102];
		reader.read(tmp, 0,1);
		setRecFormat(new String(tmp));
		tmp = new byte[102];
		reader.read(tmp, 0,REC_USERID_LENGTH);
		setUserID(new String(tmp));
		tmp = new byte[102];
		reader.read(tmp, 0,REC_NAME_LENGTH);
		setName(new String(tmp));
		tmp = new byte[102];
		reader.read(tmp, 0,REC_YAK_ID_LENGTH);
		setYakID(new String(tmp));
		tmp = new byte[102];
		reader.read(tmp, 0,REC_STATUS_LENGTH);
		setStatus(new String(tmp));
		tmp = new byte[102];
		reader.read(tmp, 0,REC_BLOCKED_LENGTH);
		setBlocked(new String(tmp));
		tmp = new byte[102];
		reader.read(tmp, 0,REC_CONTACT_ID_LENGTH);
		setContactID(new String(tmp));
		tmp = new byte[102];
		reader.read(tmp, 0,1);
		setRecTerm(new String(tmp));
	
		
	}
	/**
	 * Differs from getYakID only in case: returns the text before the first ';', or the whole
	 * stored yak ID when it has none.
	 */
	public String getYakId() {
		return this.getYakID().split(";")[0];
	}
	/**
	 * Example: a yak ID of "abc;123" gives "123"; with no ';' the split yields one element and the
	 * result is null.
	 */
	public String getLastLogin() {
		if(this.getYakID().split(";").length > 1) {
			return this.getYakID().split(";")[1];
		} else {
			return null;
		}
		
	}

}
