package com.lordetra.android.yakchat.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lordetra.android.yakactivity.yakActivity;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.UserActions;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.TextUtils;

/**
 * Edits the user's own name and email; Save sends them to the server, which also stores them in
 * the prefs.
 */
public class MyDetailsActivity extends yakActivity {

	private Context mContext;
	private EditText nameInput;
	private EditText emailInput;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydetails);
		mContext = getApplicationContext();

		nameInput = (EditText) findViewById(R.id.your_name);
		emailInput = (EditText) findViewById(R.id.email);
		String name = AuthenticationUtils.getLoggedinUserName();
		String email = AuthenticationUtils.getEmail();
		nameInput.setText(name == null ? "" : name);
		emailInput.setText(email == null ? "" : email);

		Button saveBtn = (Button) findViewById(R.id.savebtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveDetails();
			}
		});
		Button cancelBtn = (Button) findViewById(R.id.cancelbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void saveDetails() {
		final String name = nameInput.getText().toString().trim();
		final String email = emailInput.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
			return;
		}
		if (email.length() > 0 && !TextUtils.isValidEmail(email)) {
			Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
			return;
		}
		// The server call runs off the UI thread; the outcome is reported back on it.
		new Thread(new Runnable() {
			public void run() {
				boolean saved;
				try {
					saved = UserActions.saveUserChanges(name, email, mContext);
				} catch (Exception e) {
					Log.v("YakChat", "MyDetailsActivity: saveUserChanges failed: " + e.getMessage());
					saved = false;
				}
				final boolean ok = saved;
				runOnUiThread(new Runnable() {
					public void run() {
						if (ok) {
							Toast.makeText(MyDetailsActivity.this, "Your details were saved", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(MyDetailsActivity.this, getString(R.string.message_network_problem), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
