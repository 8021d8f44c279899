/*
 * Builds an outbound "DE" record: the constructor fixes format "D" and formats device name, OS
 * version and a third value into widths 30, 10 and 30. No constructor parses a stream, so the
 * class only produces text.
 */
package com.lordetra.android.yakchat.api;

public class DE_Record extends Record {
	private static final long serialVersionUID = -8685255146648216438L;
	private String mRecType;
	private String mRecFormat;
	private String mDevice;
	private String mOSVersion;
	private String mText;
	
	private static final int REC_TEXT_LENGTH=30;
	private static final int REC_OS_VERSION_LENGTH=10;
	private static final int REC_DEVICE_LENGTH=30;
	
	/**
	 * Arguments arrive as device, OS version, resolution, but toString writes OS version before
	 * device; the resolution lands in the text field.
	 */
	public DE_Record(String deviceName,String OsVersion,String resolution) {
		this.setRecType("DE");
		this.setRecFormat("D");
		this.setDevice(deviceName);
		this.setOSVersion(OsVersion);
		this.setText(resolution);
		this.setRecTerm("*");
	}

	public void setText(String mText) {
		this.mText = this.formatRec(mText, REC_TEXT_LENGTH);
	}

	public String getText() {
		return mText;
	}

	public void setOSVersion(String mOSVersion) {
		this.mOSVersion = this.formatRec(mOSVersion, REC_OS_VERSION_LENGTH);
	}

	public String getOSVersion() {
		return mOSVersion;
	}

	public void setDevice(String mDevice) {
		this.mDevice = this.formatRec(mDevice, REC_DEVICE_LENGTH);
	}

	public String getDevice() {
		return mDevice;
	}

	@Override
	public int getLength() {
		return this.toString().length();
	}

	@Override
	public String getRecFormat() {
		return mRecFormat;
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
	public void setRecType(String mRecType) {
		this.mRecType = this.formatRec(mRecType, 2);

	}
	@Override
	public String toString() {
		// Layout is type, format, OS version (10), device (30), text (30), terminator.
		return this.getRecType() + this.getRecFormat()  +this.getOSVersion() + this.getDevice() + this.getText() + this.getRecTerm();
	}

}
