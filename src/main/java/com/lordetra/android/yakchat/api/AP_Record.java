/*
 * Builds a record string of type, format, an 80-wide token and terminator, each width applied
 * through formatRec. Unlike AD_Record it sets no type or terminator itself, so the caller must set
 * both, along with format and token, before toString.
 */
package com.lordetra.android.yakchat.api;

public class AP_Record extends Record {

	private static final int REC_TOKEN_LENGTH = 80;

	private String mRecType;
	private String mRecFormat;
	private String mToken;

	private static final long serialVersionUID = 1660048138718827908L;

	public void setToken(String token){
		mToken = this.formatRec(token,REC_TOKEN_LENGTH);
	}
	
	public String getToken(){
		return mToken;
	}
	
	@Override
	public String toString(){
		// Fields are joined in the fixed order type, format, token, terminator; an unset one
		// appears as "null".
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
