package com.lordetra.android.yakactivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lordetra.android.yakchat.api.APIErrorHandler;
import com.lordetra.android.yakchat.service.ChatStateServer;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.TextUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;

/**
 * App-wide state of the screens: the one chat-state connection, and the screen on top, which
 * shows the errors that the server client broadcasts as SERVER_ERROR.
 */
public final class globalActivityManager {

	private static ChatStateServer chatStateServer;
	private static Activity visibleActivity;

	private static final BroadcastReceiver serverErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no screen on top, or with it closing, the error is dropped, because the dialog
			// needs a live window to show in.
			if (visibleActivity == null || visibleActivity.isFinishing()) {
				return;
			}
			// The code reads as 0 when the broadcast carries no SERVER_ERROR extra.
			APIErrorHandler errorHandler = new APIErrorHandler(visibleActivity, intent.getIntExtra("SERVER_ERROR", 0));
			// Offers the password reminder for the Yak ID that was last entered.
			errorHandler.setYakID(AuthenticationUtils.getYakUserID());
			errorHandler.showErrorMessage();
		}
	};

	private globalActivityManager() {
	}

	/**
	 * Tab pages are shown inside their parent, which already listens.
	 */
	static void onActivityResumed(Activity activity) {
		if (activity.getParent() == null) {
			// The previous top screen's registration is undone first, so the one receiver is
			// registered only once and a single unregister in onActivityPaused removes it.
			onActivityPaused(visibleActivity);
			visibleActivity = activity;
			// Registered on the application context, so whichever screen is on top when it pauses
			// can unregister it.
			activity.getApplicationContext().registerReceiver(serverErrorReceiver, new IntentFilter("SERVER_ERROR"));
		}
	}

	static void onActivityPaused(Activity activity) {
		// Only the screen that registered unregisters; a pause of any other screen, such as a tab
		// page, changes nothing.
		if (activity != null && activity == visibleActivity) {
			visibleActivity = null;
			activity.getApplicationContext().unregisterReceiver(serverErrorReceiver);
		}
	}

	/**
	 * @return the running chat-state connection, or null when none runs.
	 */
	public static synchronized ChatStateServer getChatStateServer() {
		return chatStateServer;
	}

	/**
	 * Connects the logged in user to the chat-state server, unless the server has switched the
	 * chat state off or a connection already runs.
	 */
	public static synchronized void startChatStateServer(Context context) {
		// A connection whose thread has ended does not count; a new one replaces it.
		if (chatStateServer != null && chatStateServer.isAlive()) {
			return;
		}
		if (!AuthenticationUtils.isLoggedIn()
				|| yakSharedPreferences.getBoolean("prefs", "disableChatState", false)) {
			return;
		}
		Log.v("YakChat", "startChatStateServer");
		chatStateServer = new ChatStateServer();
		chatStateServer.setUserID(TextUtils.toInteger(AuthenticationUtils.getAuthToken()));
		chatStateServer.setPassword(AuthenticationUtils.getPassword());
		chatStateServer.start();
	}

	/**
	 * The end flag is set before the socket is closed and the thread interrupted; the field is
	 * cleared so the next start builds a new connection.
	 */
	public static synchronized void stopChatStateServer() {
		if (chatStateServer != null) {
			Log.v("YakChat", "stopChatStateServer");
			chatStateServer.setEndNow(true);
			chatStateServer.closeSocket();
			chatStateServer.interrupt();
			chatStateServer = null;
		}
	}
}
