/*
 * Builds the home screen once a user is logged in. initializeLoggedInView starts the background
 * service and the chat-state connection and, the first time only, adds five tabs whose pages are
 * separate activities. While on top, the screen listens for CHANGE_COUNTER_NEW_MESSAGES_ACTION and
 * shows the unread count on the chats tab. A static reference to the live instance lets
 * changeBackGround repaint it from elsewhere.
 */
package com.lordetra.android.yakchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lordetra.android.yakactivity.globalActivityManager;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.service.YakService;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.AuthenticationContext;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;
import com.lordetra.android.yakchat.view.ChatSessionsActivity;
import com.lordetra.android.yakchat.view.ContactsActivity;
import com.lordetra.android.yakchat.view.GroupsActivity;
import com.lordetra.android.yakchat.view.MediaActivity;
import com.lordetra.android.yakchat.view.SettingsActivity;

/**
 * The home screen: the header and the five tab pages, built once a user is logged in.
 */
public class MainActivity extends BaseLoginRequiredActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
	 * newer instance that was created before an older one is destroyed stays reachable.
	 */
	private static MainActivity instance;

	/**
	 * Unread message count on the chats tab.
	 */
	public TextView tabTextNewMessages;

	private final BroadcastReceiver newMessagesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The count is read again from the database on every broadcast; nothing in the intent
			// is used.
			showNewMessages(new ChatSessionsPeer(context).getCountUnreadMessages());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		instance = this;
		changeBackGround();
	}

	@Override
	protected void initializeLoggedInView(AuthenticationContext authenticationContext) {
		startService(new Intent(this, YakService.class));
		// Runs at each logged-in view setup, also after a user change; startChatStateServer
		// returns at once when a connection is alive.
		globalActivityManager.startChatStateServer(this);
		// tabTextNewMessages is set only when the tabs are built, so it doubles as the built flag.
		if (tabTextNewMessages != null) {
			// The tabs are built already; another user logged in.
			return;
		}

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Tabs whose content is an Intent need the local activity manager passed to setup.
		tabHost.setup(getLocalActivityManager());
		View chatTab = addTab(tabHost, R.string.btnChat, R.drawable.btn_chat, ChatSessionsActivity.class);
		tabTextNewMessages = (TextView) chatTab.findViewById(R.id.tabnewmessages);
		addTab(tabHost, R.string.btnFriends, R.drawable.btn_friends, ContactsActivity.class);
		addTab(tabHost, R.string.btnGroups, R.drawable.btn_groups, GroupsActivity.class);
		addTab(tabHost, R.string.btnMedia, R.drawable.btn_media, MediaActivity.class);
		addTab(tabHost, R.string.btnSettings, R.drawable.btn_settings, SettingsActivity.class);
	}

	private View addTab(TabHost tabHost, int label, int icon, Class<?> page) {
		// Inflated with the tab widget as parent for its layout params but not attached; addTab
		// attaches it.
		View indicator = getLayoutInflater().inflate(R.layout.tabs_bg, tabHost.getTabWidget(), false);
		((ImageView) indicator.findViewById(R.id.tabsImage)).setImageResource(icon);
		((TextView) indicator.findViewById(R.id.tabsText)).setText(label);
		tabHost.addTab(tabHost.newTabSpec(getString(label)).setIndicator(indicator)
				.setContent(new Intent(this, page)));
		return indicator;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on each resume and removed on pause, so a count that changes while paused
		// shows only at the next broadcast.
		registerReceiver(newMessagesReceiver, new IntentFilter("CHANGE_COUNTER_NEW_MESSAGES_ACTION"));
	}

	@Override
	public void onPause() {
		ApplicationUtils.unregisterReceiverQuietly(this, newMessagesReceiver);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.REQUEST_CODE_AUTHENTICATE && resultCode == RESULT_OK) {
			callActionAfterLogin();
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void showNewMessages(int count) {
		if (tabTextNewMessages != null) {
			// Example: count 3 shows "3"; a count of 0 or below hides the badge but keeps its
			// space, since it is INVISIBLE rather than GONE.
			tabTextNewMessages.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			tabTextNewMessages.setText(count > 0 ? String.valueOf(count) : "");
		}
	}

	/**
	 * Applies the black background setting to the home screen.
	 */
	public static void changeBackGround() {
		if (instance != null) {
			// Needs setContentView to have run, which onCreate does before calling this.
			instance.findViewById(R.id.main_layout).setBackgroundColor(
					yakSharedPreferences.getBoolean("prefs", "BlackBackgroundChekBoxPref", false) ? Color.BLACK : Color.WHITE);
		}
	}
}
