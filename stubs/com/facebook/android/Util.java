// Plain stand-in for the Facebook Android SDK (com.facebook.android, no registry serves this
// version): helpers for alerts and JSON answers.
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
	}

	/**
	 * Parses an answer; one holding an "error" object is thrown as a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Unlike the SDK, a bare "true" or "false" answer is not handled.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"));
		}
		return json;
	}
}
