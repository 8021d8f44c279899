package com.lordetra.android.yakactivity;

import android.content.Intent;
import android.app.ListActivity;

/**
 * The app's ListActivity base: every start goes through startYakActivity, which hands the intent to
 * the platform, so results reach the caller's onActivityResult. While the screen is on top it
 * shows the server errors that are broadcast as SERVER_ERROR.
 */
public class yakListActivity extends ListActivity {

	public void startYakActivity(Intent intent) {
		startActivity(intent);
	}

	public void startYakActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after super.onResume, so the screen is resumed before it starts showing server
		// errors.
		globalActivityManager.onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		// Stops showing errors before the platform pauses the screen.
		globalActivityManager.onActivityPaused(this);
		super.onPause();
	}
}
