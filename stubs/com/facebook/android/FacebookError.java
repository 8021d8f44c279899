// Plain stand-in for the Facebook Android SDK (com.facebook.android, no registry serves this
// version): an error reported by the sign-in/sharing service.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
