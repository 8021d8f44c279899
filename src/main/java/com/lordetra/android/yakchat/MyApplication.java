package com.lordetra.android.yakchat;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

import java.util.ArrayList;

/**
 * Holds the application context for the classes that have none, and finds chat sessions for the
 * server client.
 */
public class MyApplication extends Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context lives as long as the process; getAppContext returns null before
		// this line runs.
		appContext = getApplicationContext();
		// A passcode is asked again every time the app starts.
		yakSharedPreferences.setString("prefs", "PasscodePassedPref", "no");
	}

	public static Context getAppContext() {
		return appContext;
	}

	public ChatSession getChatSessionById(int id) {
		return new ChatSessionsPeer(this).getChatById(null, id);
	}

	/**
	 * @return the chat with this server id, or null.
	 */
	public ChatSession getChatSessionBySID(String sid) {
		return new ChatSessionsPeer(this).getChatByName(sid);
	}

	/**
	 * @return the chat whose members are exactly these friends, or null.
	 */
	public ChatSession getChatSessionByUsers(ArrayList<Integer> participantIds) {
		// Ids go as strings in the order given, e.g. [4, 9] gives {"4", "9"}.
		String[] ids = new String[participantIds.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = String.valueOf(participantIds.get(i));
		}
		// The string resource id serves as the notification id, so it must match the id the
		// notification was posted with.
		return new ChatSessionsPeer(this).getChatByFriendsIds(ids);
	}

	/**
	 * The user is looking at the app, so the new-message notification is done with.
	 */
	public void setNotificationFinished() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.local_service_started);
	}
}
