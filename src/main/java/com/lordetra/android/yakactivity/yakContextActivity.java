package com.lordetra.android.yakactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity from any context: a yak screen starts it itself, another activity starts
 * it directly, and an application, service or receiver context starts it in a new task.
 */
public final class yakContextActivity {

	private yakContextActivity() {
	}

	public static void startYakActivity(Context ctx, Intent intent) {
		// The yak bases are tried first, so the start goes through their own startYakActivity.
		if (ctx instanceof yakActivity) {
			((yakActivity) ctx).startYakActivity(intent);
		} else if (ctx instanceof yakActivityGroup) {
			((yakActivityGroup) ctx).startYakActivity(intent);
		} else if (ctx instanceof yakListActivity) {
			((yakListActivity) ctx).startYakActivity(intent);
		} else if (ctx instanceof yakPreferenceActivity) {
			((yakPreferenceActivity) ctx).startYakActivity(intent);
		} else {
			// Outside an activity there is no task to join, and the platform needs
			// FLAG_ACTIVITY_NEW_TASK; the flag is added to the caller's intent.
			if (!(ctx instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			ctx.startActivity(intent);
		}
	}
}
