// Plain stand-in for the Facebook Android SDK (com.facebook.android, no registry serves this
// version): a failure to show a service dialog.
package com.facebook.android;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
