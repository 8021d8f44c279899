package com.lordetra.android.yakchat.utils;

import android.util.Log;

import com.lordetra.android.yakchat.MyApplication;
import com.lordetra.android.yakchat.api.APIException;
import com.lordetra.android.yakchat.service.YakServerClient;

import java.io.Serializable;

/**
 * All state lives in the "prefs" store. The acc_ready flag alone decides whether the user counts
 * as logged in.
 */
public final class AuthenticationUtils {

	/**
	 * Perform an authentication call to the server.
	 * 
	 * @param login
	 *            the login.
	 * @param password
	 *            the password.
	 * @param email
	 *            the email.
	 * @return The login response
	 */
	public static final AuthenticationResponse authenticate(String login,
			String password, String email) throws APIException,
			HttpException {
		// Send login to server
		YakServerClient yClient = new YakServerClient(MyApplication.getAppContext());

		// Network call. On APIException or HttpException nothing is saved here.
		return yClient.validateUser(login, password, email);
	}

	/**
	 * 
	 * Save the authentication information.
	 * 
	 * @param yakid
	 *            the login.
	 * @param password
	 *            the password.
	 * @param name
	 *            the logged in users name.
	 * @param authToken
	 *            the authToken.
	 * @param email
	 *            the email.
	 */
	public static void saveAuthentication(String yakid, String password,
			String name, String authToken, String email) {
		// Store yakId, username and password
		yakSharedPreferences.setString("prefs", "auth_token", authToken);
		yakSharedPreferences.setString("prefs", "yak_id", yakid);
		yakSharedPreferences.setString("prefs", "username", name);
		yakSharedPreferences.setString("prefs", "email", email);
		yakSharedPreferences.setString("prefs", "pwd", password);

		// acc_ready is set only after every account field has been written.
		yakSharedPreferences.setBoolean("prefs", "acc_ready", true);
		// A fresh login resets the logout flag that clearAccountInfo may have set.
		yakSharedPreferences.setBoolean("prefs", "finishLoginActAfterLogout", false);

	}

	public static void changeName(String name) {
		yakSharedPreferences.setString("prefs", "username", name);
	}

	public static void changeEmail(String email) {
		yakSharedPreferences.setString("prefs", "email", email);
	}

	public static boolean isLoggedIn() {
		return yakSharedPreferences.getBoolean("prefs", "acc_ready", false);
	}

	public static String getLoggedinUserName() {
		return yakSharedPreferences.getString("prefs", "username", null);
	}

	/**
	 * Perform an authentication call to the server and save authentication
	 * information.
	 * 
	 * @param login
	 *            the login.
	 * @param password
	 *            the password.
	 * @param name
	 *            the users name.
	 * @param email
	 *            the email.
	 */
	public static final void performLogin(String login, String password,
			String name, String email) throws APIException, HttpException {
		// Saving happens only after authenticate returns, so a failed call leaves earlier stored
		// values in place.
		AuthenticationResponse response = authenticate(login, password,
				email);
		// Every saved value comes from the server response except name, which is the caller's.
		saveAuthentication(response.yakId, response.password, name,
				response.authToken, response.email);
	}

	/**
	 * Return the stored yak id.
	 * 
	 * @return the stored yak id.
	 */

	public static String getYakUserID() {
		return yakSharedPreferences.getString("prefs", "yak_id", null);
	}

	public static String getEmail() {
		return yakSharedPreferences.getString("prefs", "email", null);
	}

	/**
	 * Return the authentication user id.
	 * 
	 * @return the authentication user id.
	 */
	public static String getUserId() {
		// Returns null when logged out, even if a yak_id is still stored.
		if (!isLoggedIn())
			return null;
		return getYakUserID();
	}

	/**
	 * Empty all the account cache and set valid account data to false
	 * 
	 * @param finishLoginActAfterLogout
	 *            : Should the login activity get hidden or normal
	 */
	public static void clearAccountInfo(boolean finishLoginActAfterLogout) {
		Log.d("YakChat", "CLEAR ACCOUNT INFO CALLED!");
		yakSharedPreferences.clearValue("prefs", "yak_id");
		yakSharedPreferences.clearValue("prefs", "auth_token");
		yakSharedPreferences.clearValue("prefs", "pwd");
		yakSharedPreferences.clearValue("prefs", "username");
		yakSharedPreferences.clearValue("prefs", "email");
		// After this, isLoggedIn and getAuthenticationContext report logged out.
		yakSharedPreferences.setBoolean("prefs", "acc_ready", false);
		// Read back through isLogOutAct. setLogOutAct and a later login both reset it to false.
		yakSharedPreferences.setBoolean("prefs", "finishLoginActAfterLogout", finishLoginActAfterLogout);
	}

	/**
	 * To know whether, after logging out from the account, the login activity
	 * should be shown or hidden
	 * 
	 * @return the stored flag
	 */
	public static boolean isLogOutAct() {
		return yakSharedPreferences.getBoolean("prefs", "finishLoginActAfterLogout", false);
	}

	/**
	 * Called when login activity is hid after logging out the valid account
	 * data
	 */
	public static void setLogOutAct() {
		yakSharedPreferences.setBoolean("prefs", "finishLoginActAfterLogout", false);
	}

	/**
	 * Return the authentication token
	 * 
	 * @return the authentication token.
	 */
	public static String getAuthToken() {
		return yakSharedPreferences.getString("prefs", "auth_token", null);

	}

	public static String getPassword() {
		return yakSharedPreferences.getString("prefs", "pwd", null);

	}

	/**
	 * Return the authentication current context.
	 * 
	 * @return the authentication current context or null if the user is not
	 *         logged in.
	 */
	public static final AuthenticationContext getAuthenticationContext() {
		boolean pref = yakSharedPreferences.getBoolean("prefs", "acc_ready", false);
		Log.d("YakChat",
				"getAuthenticationContext got this for PREF_ACCOUNT_READY: "
						+ pref);

		Thread.dumpStack();

		// Only acc_ready is checked, so any single field in the returned context may still be
		// null.
		if (pref) {
			return new AuthenticationContext(getAuthToken(),
					getYakUserID(), getLoggedinUserName(), getPassword(),
					 getEmail());
		}
		return null;
	}

	public final static class AuthenticationResponse implements Serializable {
		private static final long serialVersionUID = 5299419989338337791L;

		/**
		 * Fields default to "" rather than null, so a response missing a value is saved as "".
		 */
		public String authToken = "";
		public String yakId = "";
		public String password = "";
		public String name = "";
		public String email = "";

		public AuthenticationResponse() {
			super();
		}

		public AuthenticationResponse(String authToken) {
			super();
			this.authToken = authToken;
		}


	}
}
