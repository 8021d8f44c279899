package com.lordetra.android.yakchat.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

/**
 * Lock screen. ChatSessionsActivity opens it while prefs/PasscodePassedPref is "no"; the right
 * passcode (prefs/PasscodePref) sets it to "yes". With no passcode set it lets the user through at
 * once.
 */
public class PasscodeActivity extends yakActivity {

	private EditText passcodeInput;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty or whitespace-only passcode counts as no lock, the same rule as
		// PasscodePrefActivity.isLockOn.
		final String passcode = yakSharedPreferences.getString("prefs", "PasscodePref", "");
		if (passcode == null || passcode.trim().length() == 0) {
			yakSharedPreferences.setString("prefs", "PasscodePassedPref", "yes");
			finish();
			return;
		}

		setContentView(R.layout.passcode);
		passcodeInput = (EditText) findViewById(R.id.passcode);
		Button okBtn = (Button) findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Compared exactly, without trimming, against the stored passcode.
				if (passcodeInput.getText().toString().equals(passcode)) {
					// "yes" is what keeps ChatSessionsActivity from opening this screen again.
					yakSharedPreferences.setString("prefs", "PasscodePassedPref", "yes");
					finish();
				} else {
					// A wrong entry is cleared. The number of tries is not limited.
					passcodeInput.setText("");
					Toast.makeText(PasscodeActivity.this, getString(R.string.password_wrong), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Back does not unlock: the app goes to the background instead.
	 */
	@Override
	public void onBackPressed() {
		// The lock screen stays on top, so it is still there when the app comes back.
		moveTaskToBack(true);
	}
}
