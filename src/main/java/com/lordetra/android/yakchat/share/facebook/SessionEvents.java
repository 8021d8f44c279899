/*
 * Static registry where code adds AuthListener and LogoutListener objects for sign-in results and
 * the start and end of sign-out.
 */
package com.lordetra.android.yakchat.share.facebook;

import java.util.LinkedList;

/**
 * Registry of the listeners told about Facebook sign-in and sign-out.
 */
public class SessionEvents {

	/**
	 * Static, so registrations last for the whole process; adding the same listener twice stores
	 * it twice.
	 */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
