/*
 * A checked exception type that adds nothing beyond a fixed serialVersionUID.
 */
package com.lordetra.android.yakchat.service;

public class UnexpectedServerException extends Exception {

	private static final long serialVersionUID = 94872800433263444L;

}
