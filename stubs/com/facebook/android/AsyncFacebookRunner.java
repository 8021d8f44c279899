// Plain stand-in for the Facebook Android SDK (com.facebook.android, no registry serves this
// version): answers graph requests on a background thread from the posts that Facebook.dialog
// stored in memory, without a network.
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	/**
	 * Answers the post with id graphPath as a JSON object {"id", "message", ...}, or a JSON error
	 * object when there is no such post.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		// Unlike the SDK, no Graph API call is made; answers come only from Facebook.POSTS.
		new Thread() {
			@Override
			public void run() {
				Bundle post;
				synchronized (Facebook.POSTS) {
					post = Facebook.POSTS.get(graphPath);
				}
				try {
					JSONObject json = new JSONObject();
					if (post == null) {
						json.put("error", new JSONObject().put("message", "Unknown path " + graphPath));
					} else {
						json.put("id", graphPath);
						for (String key : post.keySet()) {
							json.put(key, String.valueOf(post.get(key)));
						}
					}
					listener.onComplete(json.toString(), null);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), null);
				}
			}
		}.start();
	}
}
