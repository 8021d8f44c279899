/*
 * Builds an "AD" record as one string of type, format, token and terminator, each field passed
 * through formatRec with its width: 2, 1 and 240.
 */
package com.lordetra.android.yakchat.api;

public class AD_Record extends Record {

	private static final int REC_TOKEN_LENGTH = 240;

	private String mRecType;
	private String mRecFormat;
	private String mToken;

	private static final long serialVersionUID = -5772927811772237321L;

	public AD_Record() {
		super();
		this.setRecType("AD");
		// Type and terminator are set here, so only format and token remain for the caller.
		this.setRecTerm("*");
	}
	
	public void setToken(String token){
		mToken = this.formatRec(token,REC_TOKEN_LENGTH);
	}
	
	public String getToken(){
		return mToken;
	}
	
	@Override
	public String toString(){
		// An unset format or token appears as "null" in the result, by Java string concatenation.
		return this.getRecType()+this.getRecFormat()+this.getToken()+this.getRecTerm();
	}

	@Override
	public int getLength() {
		return this.toString().length();
	}

	@Override
	public void setRecType(String recType) {
		mRecType = super.formatRec(recType,2);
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
	public void setRecFormat(String recFormat) {
		mRecFormat = formatRec(recFormat,1);
	}		
}
