/*
 * Builds and parses a fixed-width "CM" record of user ID, last login, name and yak ID. Each setter
 * formats its value with the matching width constant. toString emits type, format, the four fields
 * and terminator. Both stream constructors read format, the four fields and terminator in that
 * same order, assuming the two-char type is already consumed. The four-argument constructor fills
 * the data fields but not the format.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class CM_Record extends Record {
	private static final long serialVersionUID = 9045228749499572487L;
	private String mRecType;
	private String mRecFormat;
	private String userID;
	private String lastLogin;
	private String name;
	private String yakID;
	/**
	 * Widths 10, 10, 60 and 100; the reading constructors and toString must stay in step with
	 * these.
	 */
	private static final int REC_USERID_LENGTH = 10;
	private static final int REC_LASTLOGIN_LENGTH = 10;
	private static final int REC_NAME_LENGTH = 60;
	private static final int REC_YAKID_LENGTH = 100;


	public CM_Record() {
		this.setRecType("CM");
		this.setRecTerm("*");
	}

	
	/**
	 * Record format stays null here; call setRecFormat before toString, or the output holds "null"
	 * in its place.
	 */
	public CM_Record(String inUserID, String inLastLogin, String inName, String yid) {
		this.setUserID(inUserID);
		this.setLastLogin(inLastLogin);
		this.setName(inName);
		this.setYakID(yid);
		this.setRecType("CM");
		this.setRecTerm("*");
	}

	public void setUserID(String userID) {
		this.userID = this.formatRec(userID, REC_USERID_LENGTH);
	}

	public String getUserID() {
		return this.userID;
	}
	public void setLastLogin(String lastLogin) {
		this.lastLogin = this.formatRec(lastLogin, REC_LASTLOGIN_LENGTH);
	}

	public String getLastLogin() {
		return this.lastLogin;
	}
	public void setName(String name) {
		this.name = this.formatRec(name, REC_NAME_LENGTH);
	}

	public String getName() {
		return this.name;
	}
	public void setYakID(String yakID) {
		this.yakID = this.formatRec(yakID, REC_YAKID_LENGTH);
	}

	public String getYakID() {
		return this.yakID;
	}

	/**
	 * Counts the string toString builds, so it reflects whatever widths formatRec produced for
	 * each field.
	 */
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
		return this.getRecType() + this.getRecFormat() +this.getUserID() + this.getLastLogin()
				+ this.getName() + this.getYakID()+ this.getRecTerm();
	}
	/**
	 * Consumes 1 + 10 + 10 + 60 + 100 + 1 = 182 chars.
	 */
	public CM_Record(StringReader reader)  throws IOException {
		char[] tmp = new char[1024];
		this.setRecType("CM");
		reader.read(tmp, 0,1);
		this.setRecFormat(new String(tmp));
		reader.read(tmp, 0,REC_USERID_LENGTH);
		this.setUserID(new String(tmp));
		reader.read(tmp, 0,REC_LASTLOGIN_LENGTH);
		this.setLastLogin(new String(tmp));
		reader.read(tmp, 0,REC_NAME_LENGTH);
		this.setName(new String(tmp));
		reader.read(tmp, 0,REC_YAKID_LENGTH);
		this.setYakID(new String(tmp));
		reader.read(tmp, 0,1);
		this.setRecTerm(new String(tmp));
	}
	public CM_Record(ByteArrayInputStream reader) {
		this.setRecType("CM");
		// 101 bytes fits the widest field, the 100-byte yak ID; reallocating per field means each
		// string sees only its own bytes, decoded in the platform default charset.
		byte[] tmp = new byte[101];
		reader.read(tmp, 0,1);
		this.setRecFormat(new String(tmp));
		tmp = new byte[101];
		reader.read(tmp, 0,REC_USERID_LENGTH);
		this.setUserID(new String(tmp));
		tmp = new byte[101];
		reader.read(tmp, 0,REC_LASTLOGIN_LENGTH);
		this.setLastLogin(new String(tmp));
		tmp = new byte[101];
		reader.read(tmp, 0,REC_NAME_LENGTH);
		this.setName(new String(tmp));
		tmp = new byte[101];
		reader.read(tmp, 0,REC_YAKID_LENGTH);
		this.setYakID(new String(tmp));
		tmp = new byte[101];
		reader.read(tmp, 0,1);
		this.setRecTerm(new String(tmp));
	}
}
