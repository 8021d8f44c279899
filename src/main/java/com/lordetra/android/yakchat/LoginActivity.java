package com.lordetra.android.yakchat;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

/**
 * Logs in with Yak ID, password, name and e-mail; an unknown Yak ID is registered by the server.
 * The screen that asked (request 8000) gets RESULT_OK once the account is saved.
 */
public class LoginActivity extends BaseTridingoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The login screen is shown now, so a logout no longer hides it.
		AuthenticationUtils.setLogOutAct();
		findViewById(R.id.LoginButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * Returns the field's text trimmed, so "" for an empty field.
	 */
	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void login() {
		final String yakId = text(R.id.YakID);
		final String password = text(R.id.Password);
		final String name = text(R.id.YakName);
		final String email = text(R.id.Email);
		// Only Yak ID and password are required; name and e-mail may be left empty.
		if (TextUtils.isEmpty(yakId)) {
			showValidationDialog(getString(R.string.empty_login_id_params));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showValidationDialog(getString(R.string.empty_login_pass_params));
			return;
		}
		// Kept so that a wrong-password answer can offer the password reminder for this Yak ID.
		yakSharedPreferences.setString("prefs", "yak_id", yakId);
		startProgress(new LoadingThread() {
			@Override
			protected void perform(Message message, Bundle data) throws Exception {
				// If performLogin throws, the next line is skipped and no contact load is asked
				// for.
				AuthenticationUtils.performLogin(yakId, password, name, email);
				// The next sync of the service loads the account's contacts and settings.
				yakSharedPreferences.setBoolean("LOGIN", "needsToLoadContactsFromServer", true);
			}
		}, getString(R.string.login_text));
	}

	@Override
	protected ResponseHandler createResponseHandler() {
		return new ResponseHandler() {
			@Override
			public void onSuccess(BaseActivityOperations activity, Bundle data) {
				// RESULT_OK tells the asking screen that an account is saved.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(BaseActivityOperations activity, int status, Bundle data) {
				// The server client broadcasts its connection and answer errors as SERVER_ERROR,
				// and the receiver shows them.
				if (status != Constants.HANDLER_MESSAGE_POST_NETWORK_PROBLEM
						&& status != Constants.HANDLER_MESSAGE_POST_UNKNOWN_FAILURE) {
					// Every other failure gets the default handling.
					super.onFailure(activity, status, data);
				}
			}
		};
	}
}
