/*
 * Default error and cancel handling for Facebook dialog listeners: each callback only logs.
 * Subclasses supply onComplete.
 */
package com.lordetra.android.yakchat.share.facebook;

import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * Dialog listener that logs errors and cancellation; subclasses handle onComplete.
 */
public abstract class BaseDialogListener implements DialogListener {

	/**
	 * Both error callbacks log the same text, so the log does not tell which one fired.
	 */
	public void onFacebookError(FacebookError e) {
		Log.w("Facebook", "Dialog error: " + e.getMessage());
	}

	public void onError(DialogError e) {
		Log.w("Facebook", "Dialog error: " + e.getMessage());
	}

	public void onCancel() {
		Log.d("Facebook", "Dialog cancelled");
	}
}
