// Plain stand-in for the C2DM push client (com.google.android.c2dm, no registry serves it; the
// push service itself is not rebuilt): register() makes a local push id at once and hands it to
// the app's push service (<package>.C2DMReceiver) as the service's REGISTRATION answer; the id is
// kept in the "com.google.android.c2dm" preferences.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {

	static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String PREFERENCES = "com.google.android.c2dm";
	static final String KEY_REGISTRATION_ID = "registration_id";

	public static void register(Context context, String senderId) {
		// senderId is ignored and the id made here; the real client asks the push service.
		Intent intent = new Intent(REGISTRATION_CALLBACK_INTENT);
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		C2DMBaseReceiver.runIntentInService(context, intent);
	}

	public static void unregister(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove(KEY_REGISTRATION_ID).commit();
	}

	/**
	 * The push id, or "" when not registered.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getString(KEY_REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY_REGISTRATION_ID, registrationId).commit();
	}
}
