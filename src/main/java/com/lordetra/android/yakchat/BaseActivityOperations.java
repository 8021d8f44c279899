/*
 * Contract that screens implement so the shared helpers can reach the activity group, show
 * progress, toasts and alerts, and receive login, log-out and user-change callbacks; the two
 * string constants are bundle keys for request results in handler messages.
 */
package com.lordetra.android.yakchat;

import android.app.ProgressDialog;

import com.lordetra.android.yakactivity.yakActivityGroup;

public interface BaseActivityOperations {	
	String KEY_HANDLER_REQUEST_RESULT = "kr";		
	String KEY_HANDLER_REQUEST_FAILURE_STATUS = "fs";
	
	yakActivityGroup getActivity();
	
	void setFinishingActivity();
	
	boolean isFinishingActivity();
	
	boolean isDestroyed();	
	
	public ProgressDialog showProgressDialog(String message);
	
	void stopProgress();	
	
	void showToast(CharSequence message);
	
	void showAlertDialog(CharSequence message);
	
	void onUserLoggedIn(String newUserYakId);

	void onUserChanged(String oldUserId, String newUserYakId);
	
	void onUserLoggedOut();
	
	String getCurrentUserYakId();
	
}
