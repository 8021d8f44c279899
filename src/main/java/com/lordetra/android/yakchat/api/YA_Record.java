/*
 * Fixed-width YA record carrying name, id, password, version and device id. Setters fit each field
 * to its width, and toString joins type 2, format 1, transaction type 1, name 60, id 100, version
 * 3, device id 40, password 20 and terminator 1, giving 228 characters for single-byte text.
 */
package com.lordetra.android.yakchat.api;

public class YA_Record extends Record {

	private static final long serialVersionUID = 7736261108629302745L;
	private static final int REC_TRANS_TYPE_LENGTH = 1;
	private static final int REC_YAK_ID_LENGTH = 100;
	private static final int REC_PASSWD_LENGTH = 20;
	private static final int REC_VERSION_LENGTH = 3;
	private static final int REC_DEVICE_ID_LENGTH = 40;
	private static final int REC_NAME_LENGTH = 60;
	private String mRecFormat;
	private String mRecType;
	private String mTransType;
	private String mYakID;
	private String mPasswd;
	private String mVersion;
	private String mDeviceID;
	private String mName;
	
	/**
	 * Format, transaction type and the other unset fields stay null until set; each setter needs a
	 * non-null argument, since formatRec trims it.
	 */
	public YA_Record() {
		setRecType("YA");
		// "5.5" is exactly the 3-byte width, so it is stored unchanged.
		setVersion("5.5");
		setRecTerm("*");
	}
	
	/**
	 * Name is set to "" so it becomes 60 spaces.
	 */
	public YA_Record(String yakId, String passwd, String deviceId) {
	
		setYakID(yakId);
		setPasswd(passwd);
		setDeviceID(deviceId);
		setRecType("YA");
		setVersion("5.5");
		setRecTerm("*");
		setName("");
	}
	
	public YA_Record(String yakName, String yakId, String passwd, String deviceId) {
	
		setYakID(yakId);
		setPasswd(passwd);
		setDeviceID(deviceId);
		setRecType("YA");
		setVersion("5.5");
		setRecTerm("*");
		setName(yakName);
	}
	
	public void setTransType(String mTransType) {
		this.mTransType = formatRec(mTransType, REC_TRANS_TYPE_LENGTH);
	}
	public String getTransType() {
		return mTransType;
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
	public void setVersion(String mVersion) {
		this.mVersion = formatRec(mVersion, REC_VERSION_LENGTH);
	}
	public String getVersion() {
		return mVersion;
	}
	public void setDeviceID(String mDeviceID) {
		this.mDeviceID = formatRec(mDeviceID ,REC_DEVICE_ID_LENGTH);
	}
	public String getDeviceID() {
		return mDeviceID;
	}
	public void setPasswd(String mPasswd) {
		this.mPasswd = formatRec(mPasswd, REC_PASSWD_LENGTH);
	}
	public String getPasswd() {
		return mPasswd;
	}
	@Override
	public void setRecTerm(String mRecTerm) {
		super.setRecTerm(mRecTerm);
	}
	@Override
	public int getLength() {
		return toString().length();
	}


	@Override
	public String toString() {
		return getRecType() + getRecFormat() + getTransType() + getName() + getYakID() + getVersion() + getDeviceID() + getPasswd() + getRecTerm();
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
		// The == test compares references, so only a "D" that is the same object as the literal,
		// such as another compile-time "D", becomes "A". An equal string built at runtime, e.g.
		// read from a stream, is kept as "D".
		this.mRecFormat = formatRec(recFormat == "D" ? "A": recFormat, 1);
	}

	@Override
	public String getRecFormat() {
		return mRecFormat;
	}

}
