package com.lordetra.android.yakchat.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * the prefs. Log out clears the account here, Delete my Yak ID first removes it at the server.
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
		findViewById(R.id.reset_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm(R.string.reset_login_notification, false);
			}
		});
		findViewById(R.id.delete_yak_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm(R.string.delete_id_notification, true);
			}
		});
	}

	private void confirm(int message, final boolean deleteYakId) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (deleteYakId) {
					deleteYakId();
				} else {
					logOut();
				}
			}
		})
		.setNegativeButton("No", null)
		.show();
	}

	private void deleteYakId() {
		new Thread(new Runnable() {
			public void run() {
				boolean deleted;
				try {
					UserActions.deleteMyIdFromServer(mContext);
					deleted = true;
				} catch (Exception e) {
					Log.v("YakChat", "MyDetailsActivity: deleteMyIdFromServer failed: " + e.getMessage());
					deleted = false;
				}
				final boolean ok = deleted;
				runOnUiThread(new Runnable() {
					public void run() {
						if (ok) {
							logOut();
						} else {
							Toast.makeText(MyDetailsActivity.this, getString(R.string.message_network_problem), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Forgets the account; the home screen under this one then finds nobody logged in and opens
	 * the login screen (without the "please login first" toast, as this is a deliberate logout).
	 */
	private void logOut() {
		AuthenticationUtils.clearAccountInfo(true);
		finish();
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
