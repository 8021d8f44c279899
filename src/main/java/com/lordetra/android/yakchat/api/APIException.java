/*
 * Checked exception carrying a message, an optional cause and an integer fail code. The code stays
 * 0 unless a code constructor or setFailCode supplies one.
 */
package com.lordetra.android.yakchat.api;

import com.lordetra.android.yakchat.utils.TextUtils;

public class APIException extends Exception {

	private static final long serialVersionUID = -4714694456224160591L;

	private int failCode = 0;
	
	public APIException(String msg){
		super(msg);		
	}

	public APIException(String msg, Throwable e){
		super(msg, e);
	}
	
	public APIException(String msg, int failCode){
		super(msg);
		this.setFailCode(failCode);
		
	}
	/**
	 * The text code is turned into an int by TextUtils.toInteger.
	 */
	public APIException(String msg, String failCode){
		super(msg);
		this.setFailCode(TextUtils.toInteger(failCode));	
		
	}

	public void setFailCode(int failCode) {
		this.failCode = failCode;
	}

	public int getFailCode() {
		return failCode;
	}
	
}
