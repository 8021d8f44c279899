// Plain stand-in for the C2DM push client (com.google.android.c2dm, no registry serves it): the
// manifest receiver of the push service's REGISTRATION and RECEIVE broadcasts; hands them to the app's
// C2DMReceiver service.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		C2DMBaseReceiver.runIntentInService(context, intent);
	}
}
