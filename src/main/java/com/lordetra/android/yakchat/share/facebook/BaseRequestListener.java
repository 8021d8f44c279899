/*
 * Default failure handling for asynchronous Facebook requests: each of the four error callbacks
 * logs a warning under the tag "Facebook". Subclasses supply onComplete.
 */
package com.lordetra.android.yakchat.share.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Request listener that logs failures; subclasses handle onComplete.
 */
public abstract class BaseRequestListener implements RequestListener {

	/**
	 * The state argument is ignored by all these defaults.
	 */
	public void onFacebookError(FacebookError e, Object state) {
		Log.w("Facebook", "Request error: " + e.getMessage());
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.w("Facebook", "Request error: " + e.getMessage());
	}

	public void onIOException(IOException e, Object state) {
		Log.w("Facebook", "Request error: " + e.getMessage());
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.w("Facebook", "Request error: " + e.getMessage());
	}
}
