/*
 * The screen's mode is fixed in onCreate from the stored passcode: with one set it asks only for
 * it and save() clears the pref on a match; with none it shows both fields and save() stores the
 * new passcode when they agree. Each success finishes the screen, each failure shows a toast and
 * stays.
 */
package com.lordetra.android.yakchat.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

/**
 * Turns the passcode lock on (new passcode typed twice) or off (current passcode typed once). The
 * passcode is kept in prefs/PasscodePref, which SettingsActivity and PasscodeActivity read.
 */
public class PasscodePrefActivity extends yakActivity {

	private EditText passcodeInput;
	private EditText repasscodeInput;
	private String currentPasscode;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_passcode);

		// A missing pref reads as empty, so isLockOn and the comparisons below never meet null.
		currentPasscode = yakSharedPreferences.getString("prefs", "PasscodePref", "");
		if (currentPasscode == null)
			currentPasscode = "";
		passcodeInput = (EditText) findViewById(R.id.passcode);
		repasscodeInput = (EditText) findViewById(R.id.repasscode);

		if (isLockOn()) {
			((TextView) findViewById(R.id.passcode_title)).setText("Enter your passcode to turn the lock off");
			findViewById(R.id.repasscode_title).setVisibility(View.GONE);
			repasscodeInput.setVisibility(View.GONE);
		}

		Button saveBtn = (Button) findViewById(R.id.savebtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		Button cancelBtn = (Button) findViewById(R.id.cancelbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * A passcode of only spaces counts as no lock, matching PasscodeActivity's trimmed check: "  "
	 * means off.
	 */
	private boolean isLockOn() {
		return currentPasscode.trim().length() > 0;
	}

	private void save() {
		String passcode = passcodeInput.getText().toString();
		if (isLockOn()) {
			// Compared exactly, without trimming, so "1234 " does not turn off a lock of "1234".
			if (passcode.equals(currentPasscode)) {
				yakSharedPreferences.clearValue("prefs", "PasscodePref");
				Toast.makeText(this, "Passcode lock is off", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				passcodeInput.setText("");
				Toast.makeText(this, getString(R.string.password_wrong), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Only blank input is refused; the new passcode is stored as typed, spaces included.
			if (passcode.trim().length() == 0) {
				Toast.makeText(this, "Please enter a passcode", Toast.LENGTH_SHORT).show();
			} else if (!passcode.equals(repasscodeInput.getText().toString())) {
				repasscodeInput.setText("");
				Toast.makeText(this, "The passcodes do not match", Toast.LENGTH_SHORT).show();
			} else {
				yakSharedPreferences.setString("prefs", "PasscodePref", passcode);
				// The user who just set the passcode is not locked out right away.
				yakSharedPreferences.setString("prefs", "PasscodePassedPref", "yes");
				Toast.makeText(this, "Passcode lock is on", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
