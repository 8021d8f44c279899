// Plain stand-in for the C2DM push client (com.google.android.c2dm, no registry serves it): the
// base of the app's push service <package>.C2DMReceiver. A REGISTRATION intent stores the push id
// and passes it to onRegistrered (the hook name the app's receiver uses), or its "error" to
// onError; a RECEIVE intent (a push message) goes to onMessage.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_ERROR = "error";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistrered(Context context, String registrationId) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (C2DMessaging.REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String error = intent.getStringExtra(EXTRA_ERROR);
			String registrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
			if (error != null) {
				onError(context, error);
			} else if (registrationId != null) {
				C2DMessaging.setRegistrationId(context, registrationId);
				onRegistrered(context, registrationId);
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	/**
	 * Starts the app's push service, <package>.C2DMReceiver, with the intent.
	 */
	static void runIntentInService(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(intent);
	}
}
