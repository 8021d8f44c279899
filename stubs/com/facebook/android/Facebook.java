// Plain stand-in for the Facebook Android SDK (com.facebook.android, no registry serves this
// version): keeps the session token and answers dialogs at once, without a network. A
// "stream.publish" dialog stores the post in memory (see AsyncFacebookRunner) and reports its
// post_id to the listener; any other action completes with no values.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class Facebook {

	/**
	 * Posts made through stream.publish dialogs, by post id.
	 */
	static final Map<String, Bundle> POSTS = new HashMap<String, Bundle>();

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * A token that has not expired (0 = never expires).
	 */
	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle();
		if ("stream.publish".equals(action)) {
			String postId;
			synchronized (POSTS) {
				postId = appId + "_" + (POSTS.size() + 1);
				POSTS.put(postId, new Bundle(parameters));
			}
			values.putString("post_id", postId);
		}
		// Unlike the SDK, which shows a web dialog, this completes at once with no user step.
		listener.onComplete(values);
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}
}
