package com.lordetra.android.yakchat.utils;

/**
 * Network failure of an HTTP or socket request (unknown host, I/O error, timeout).
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 4518920174630581527L;

	/**
	 * With only a cause, getMessage() returns the cause's toString().
	 */
	public HttpException(Throwable throwable) {
		super(throwable);
	}
}
