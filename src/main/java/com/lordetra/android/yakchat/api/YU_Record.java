/*
 * Models the fixed-width "YU" record as a set of string fields, each passed through formatRec with
 * its own width when set. One constructor reads the fields in wire order from a byte stream and
 * another reads them from a character stream. toString joins them back in that same order, and
 * getLength measures that joined string. The record type is never read from the stream: both
 * parsing constructors start at the format field and set the type to "YU" themselves.
 */
package com.lordetra.android.yakchat.api;

import com.lordetra.android.yakchat.api.constants.RecordConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class YU_Record extends Record implements RecordConstants {
	
	  private static final long 	serialVersionUID = -3645929941154363557L;
	 
	  /**
	   * These are the field widths in wire order after type and format. With type 2, format 1 and
	   * term 1 the total is 2+1+60+100+10+35+140+1+1+1 = 351, the value of REC_TYPE_YU_LENGTH.
	   */
	  private static final int 	REC_NAME_LENGTH = 60,
								REC_YAK_ID_LENGTH = 100,
								REC_LAST_LOGIN_LENGTH = 10,
								REC_PROFILE_PIC_LENGTH = 35,
								REC_STATUS_TEXT_LENGTH = 140,
								REC_STATUS_LENGTH = 1,
								REC_BLOCKED_LENGTH = 1;
								
    /**
     * Each field starts empty and from then on holds only what its setter's formatRec call
     * returned for that field's width.
     */
    private String  mName 			= "";
    private String  mYakID 			= "";
    private	String	mLastLogin		= "";
    private	String	mProfilePic		= "";
    private	String	mStatusText		= "";
    private	String	mStatus			= "";
    private	String	mBlocked		= "";
    private	String	mRecFormat		= "";
    private String  mRecType		= "";
   
	/**
	 * Builds an outgoing record: only the type and the "*" terminator are set here, and the other
	 * fields keep their empty initial values until their setters are called.
	 */
	public YU_Record(){
		
		this.setRecType("YU");
		this.setRecTerm("*");
	}
	
	/**
	 * The stream must sit just after the two type characters, because reading begins at the format
	 * field.
	 */
	public YU_Record(ByteArrayInputStream reader){
		// The whole 141-byte array is decoded by new String with the platform charset, so each
		// setter gets the field's bytes followed by zero bytes and relies on formatRec for the
		// width.
		byte[] tmp = new byte[REC_STATUS_TEXT_LENGTH + REC_TERM_LENGTH];
		
		this.setRecType("YU");
			 
		// The count returned by read is ignored, so a stream that ends early leaves zero bytes in
		// the buffer rather than raising an error.
		reader.read(tmp, 0, REC_FORMAT_LENGTH);
		this.setRecFormat(new String(tmp));
		
	    tmp = new byte[REC_STATUS_TEXT_LENGTH + REC_TERM_LENGTH];
		reader.read(tmp, 0, REC_NAME_LENGTH);
		this.setContactName(new String(tmp));
		
	    tmp = new byte[REC_STATUS_TEXT_LENGTH + REC_TERM_LENGTH];
		reader.read(tmp, 0, REC_YAK_ID_LENGTH);
		this.setYakID(new String(tmp));
		
	    tmp = new byte[REC_STATUS_TEXT_LENGTH + REC_TERM_LENGTH];
		reader.read(tmp, 0, REC_LAST_LOGIN_LENGTH);
		this.setLastLogin(new String(tmp));
		
	    tmp = new byte[REC_STATUS_TEXT_LENGTH + REC_TERM_LENGTH];
		reader.read(tmp, 0, REC_PROFILE_PIC_LENGTH);
		this.setProfilePic(new String(tmp));
		
	    tmp = new byte[REC_STATUS_TEXT_LENGTH + REC_TERM_LENGTH];
		reader.read(tmp, 0, REC_STATUS_TEXT_LENGTH);
		this.setStatusText(new String(tmp));
		
	    tmp = new byte[REC_STATUS_TEXT_LENGTH + REC_TERM_LENGTH];
		reader.read(tmp, 0, REC_STATUS_LENGTH);
		this.setStatus(new String(tmp));
	    
	    tmp = new byte[REC_STATUS_TEXT_LENGTH + REC_TERM_LENGTH];
		reader.read(tmp, 0, REC_BLOCKED_LENGTH);
		this.setBlocked(new String(tmp));
		
		tmp = new byte[REC_STATUS_TEXT_LENGTH + REC_TERM_LENGTH];
		reader.read(tmp, 0, REC_TERM_LENGTH);
		this.setRecTerm(new String(tmp));
	}	
	/**
	 * Reads the same order as the byte constructor, but reuses one 512-char buffer and lets
	 * IOException from the reader propagate.
	 */
	public YU_Record(StringReader reader) throws IOException{
		char[]	tmp = new char[512];
		
		this.setRecType("YU");
			
	    reader.read(tmp, 0, REC_FORMAT_LENGTH);
		this.setRecFormat(new String(tmp));
		
	    reader.read(tmp, 0, REC_NAME_LENGTH);
		this.setContactName(new String(tmp));
		
	    reader.read(tmp, 0, REC_YAK_ID_LENGTH);
		this.setYakID(new String(tmp));
		
	    reader.read(tmp, 0, REC_LAST_LOGIN_LENGTH);
		this.setLastLogin(new String(tmp));
		
	    reader.read(tmp, 0, REC_PROFILE_PIC_LENGTH);
		this.setProfilePic(new String(tmp));
		
	    reader.read(tmp, 0, REC_STATUS_TEXT_LENGTH);
		this.setStatusText(new String(tmp));
		
	    reader.read(tmp, 0, REC_STATUS_LENGTH);
		this.setStatus(new String(tmp));
		
		reader.read(tmp, 0, REC_BLOCKED_LENGTH);
		this.setBlocked(new String(tmp));

		reader.read(tmp, 0, REC_TERM_LENGTH);
		this.setRecTerm(new String(tmp));
	}	
	/**
	 * The length is recomputed from the current fields on each call rather than stored.
	 */
	@Override
	public int getLength(){
		return this.toString().length();
	}

	@Override
	public void setRecType(String recType) {
        // The type is kept in this class's own field, and getRecType returns that field.
        this.mRecType = this.formatRec(recType, REC_TYPE_LENGTH);		
	}
	@Override
	public String getRecType() {
		return mRecType;
	}
	@Override
	public void setRecFormat(String recFormat) {
		this.mRecFormat = this.formatRec(recFormat, REC_FORMAT_LENGTH);
	}
	@Override
	public String getRecFormat() {
		return mRecFormat;
	}
	/**
	 * The append order is the wire order the constructors read, so the two must change together.
	 */
	@Override
	public String toString() {

		StringBuilder buf = new StringBuilder();
		buf.append(this.getRecType())
		   .append(this.getRecFormat())
	   	   .append(this.getContactName())
		   .append(this.getYakID())
		   .append(this.getLastLogin())
		   .append(this.getProfilePic())
		   .append(this.getStatusText())
		   .append(this.getStatus())
		   .append(this.getBlocked())
		   .append(this.getRecTerm());

		return buf.toString();
	}

	public void setContactName(String contactName) {
		this.mName = this.formatRec(contactName, REC_NAME_LENGTH);
	}	
	public String getContactName() {
		return mName;
	}
	public void setYakID(String yakID) {
		this.mYakID = this.formatRec(yakID, REC_YAK_ID_LENGTH);		
	}
	public String getYakID() {
		return mYakID;
	}
	public void setLastLogin(String lastLogin) {
		this.mLastLogin = this.formatRec(lastLogin, REC_LAST_LOGIN_LENGTH);		
	}
	public String getLastLogin() {
		return mLastLogin;
	}
	public void setProfilePic(String profilePic) {
		this.mProfilePic = this.formatRec(profilePic, REC_PROFILE_PIC_LENGTH);		
	}
	public String getProfilePic() {
		return mProfilePic;
	}
	public void setStatusText(String statusText) {
		this.mStatusText = this.formatRec(statusText, REC_STATUS_TEXT_LENGTH);		
	}
	public String getStatusText() {
		return mStatusText;
	}
	public void setStatus(String status) {
		this.mStatus = this.formatRec(status, REC_STATUS_LENGTH);		
	}
	public String getStatus() {
		return mStatus;
	}
	public void setBlocked(String blocked) {
		this.mBlocked = this.formatRec(blocked, REC_BLOCKED_LENGTH);		
	}
	public String getBlocked() {
		return mBlocked;
	}
}
