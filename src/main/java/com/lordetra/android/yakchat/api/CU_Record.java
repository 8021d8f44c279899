/*
 * Models a "CU" user record holding user ID, contact name, yak ID, last login, profile picture,
 * status text, status and blocked flag in fixed widths. Setters format each value with its width
 * constant. toString writes them in that order between type, format and terminator. The two stream
 * constructors read the same sequence after the type, which they set rather than read. The widest
 * field, the 140-char status text, fixes the byte buffer size.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class CU_Record extends Record {

	private static final long serialVersionUID = -3645929941154363557L;

	private String mRecType;
	private String mRecFormat;
	private String mName;
	private String mYakID;
	private String mLastLogin;
	private String mProfilePic;
	private String mStatusText;
	private String mStatus;
	private String mBlocked;
	private String userID;
	
	/**
	 * Widths of the eight data fields; the parsers consume 1 + 10 + 60 + 100 + 10 + 35 + 140 + 1 +
	 * 1 + 1 = 359 chars after the type.
	 */
	private static final int REC_USERID_LENGTH=10;
	private static final int REC_NAME_LENGTH=60;
	private static final int REC_YAK_ID_LENGTH = 100;
	private static final int REC_LAST_LOGIN_LENGTH = 10;
	private static final int REC_PROFILE_PIC_LENGTH = 35;
	private static final int REC_STATUS_TEXT_LENGTH = 140;
	private static final int REC_STATUS_LENGTH = 1;
	private static final int REC_BLOCKED_LENGTH = 1;

	/**
	 * Only type and terminator are set; format and all data fields stay null until their setters
	 * run, and toString would write "null" for each.
	 */
	public CU_Record() {
		this.setRecType("CU");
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
		// The name is written through getContactName; its slot comes right after the user ID,
		// matching the parsers.
		return this.getRecType() + this.getRecFormat() +this.getUserID() + this.getContactName()
				+ this.getYakID() + this.getLastLogin() + this.getProfilePic() + this.getStatusText()
				+ this.getStatus() + this.getBlocked() + this.getRecTerm();
	}

	public CU_Record(StringReader reader)  throws IOException {
		// A 512-char buffer holds the 140-char status text, the longest single read.
		char[] tmp = new char[512];
		this.setRecType("CU");
		reader.read(tmp, 0,1);
		this.setRecFormat(new String(tmp));
		reader.read(tmp, 0,REC_USERID_LENGTH);
		this.setUserID(new String(tmp));
		reader.read(tmp, 0,REC_NAME_LENGTH);
		this.setContactName(new String(tmp));
		reader.read(tmp, 0,REC_YAK_ID_LENGTH);
		this.setYakID(new String(tmp));
		reader.read(tmp, 0,REC_LAST_LOGIN_LENGTH);
		this.setLastLogin(new String(tmp));
		reader.read(tmp, 0,REC_PROFILE_PIC_LENGTH);
		this.setProfilePic(new String(tmp));
		reader.read(tmp, 0,REC_STATUS_TEXT_LENGTH);
		this.setStatusText(new String(tmp));
		reader.read(tmp, 0,REC_STATUS_LENGTH);
		this.setStatus(new String(tmp));
		reader.read(tmp, 0,REC_BLOCKED_LENGTH);
		this.setBlocked(new String(tmp));
		
		reader.read(tmp, 0,1);
		this.setRecTerm(new String(tmp));
	}
	public CU_Record(ByteArrayInputStream reader) {
		// 141 bytes is one more than the 140-byte status text; reallocating per field keeps bytes
		// of a longer previous field, such as the 100-byte yak ID, out of the shorter last login
		// read next. Bytes decode in the platform default charset.
		byte[] tmp = new byte[141];
		this.setRecType("CU");
		reader.read(tmp, 0,1);
		this.setRecFormat(new String(tmp));
		tmp = new byte[141];
		reader.read(tmp, 0,REC_USERID_LENGTH);
		this.setUserID(new String(tmp));
		tmp = new byte[141];
		reader.read(tmp, 0,REC_NAME_LENGTH);
		this.setContactName(new String(tmp));
		tmp = new byte[141];
		reader.read(tmp, 0,REC_YAK_ID_LENGTH);
		this.setYakID(new String(tmp));
		tmp = new byte[141];
		reader.read(tmp, 0,REC_LAST_LOGIN_LENGTH);
		this.setLastLogin(new String(tmp));
		tmp = new byte[141];
		reader.read(tmp, 0,REC_PROFILE_PIC_LENGTH);
		this.setProfilePic(new String(tmp));
		tmp = new byte[141];
		reader.read(tmp, 0,REC_STATUS_TEXT_LENGTH);
		this.setStatusText(new String(tmp));
		tmp = new byte[141];
		reader.read(tmp, 0,REC_STATUS_LENGTH);
		this.setStatus(new String(tmp));
		tmp = new byte[141];
		reader.read(tmp, 0,REC_BLOCKED_LENGTH);
		this.setBlocked(new String(tmp));
		tmp = new byte[141];
		reader.read(tmp, 0,1);
		this.setRecTerm(new String(tmp));
		
	}
	public void setUserID(String userID) {
		this.userID  = this.formatRec(userID, REC_USERID_LENGTH);
	}

	public String getUserID() {
		return this.userID;
	}
	/**
	 * Stores mName under the contact-name accessors; this class has no getName or setName.
	 */
	public void setContactName(String mName) {
		this.mName  = this.formatRec(mName, REC_NAME_LENGTH);
	}

	public String getContactName() {
		return mName;
	}

	public void setYakID(String mYakID) {
		this.mYakID = this.formatRec(mYakID, REC_YAK_ID_LENGTH);
	}

	public String getYakID() {
		return mYakID;
	}

	public void setLastLogin(String mLastLogin) {
		this.mLastLogin = this.formatRec(mLastLogin, REC_LAST_LOGIN_LENGTH);
	}

	public String getLastLogin() {
		return mLastLogin;
	}

	public void setProfilePic(String mProfilePic) {
		this.mProfilePic = this.formatRec(mProfilePic, REC_PROFILE_PIC_LENGTH);
	}

	public String getProfilePic() {
		return mProfilePic;
	}

	/**
	 * Status text is the widest field; changing its width means checking both parse buffers too.
	 */
	public void setStatusText(String mStatusText) {
		this.mStatusText = this.formatRec(mStatusText, REC_STATUS_TEXT_LENGTH);
	}

	public String getStatusText() {
		return mStatusText;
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

}
