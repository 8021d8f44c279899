/*
 * Checked exception type that adds no fields or constructors of its own.
 */
package com.lordetra.android.yakchat.utils;

public class AuthenticationRequiredException extends Exception {
	private static final long serialVersionUID = -6900607817278292766L;

}
