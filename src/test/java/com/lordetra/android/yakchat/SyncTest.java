/*
 * Runs the background sync end to end: MainActivity is shown, and the YakService and C2DMReceiver
 * services it asked for are created by hand. Each sync is one fired alarm from the shadow
 * AlarmManager, and its effects are waited for on screens, in the local database, in preferences,
 * or at the server. twoUsers registers bob and logs in alice before every test, and closeScreens
 * tears down the shown screens. It also waits for YakServerClient's sync flag so that no sync
 * outlives its test. bob's messages and alice's other device are played through sendAsOtherClient.
 */
package com.lordetra.android.yakchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import chatserver.ChatServer;

import com.lordetra.android.yakactivity.globalActivityManager;
import com.lordetra.android.yakchat.api.EM_Record;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.db.MessagePeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.service.YakServerClient;
import com.lordetra.android.yakchat.service.YakService;
import com.lordetra.android.yakchat.utils.TTPMessageDialog;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;
import com.lordetra.android.yakchat.view.ChatSessionsActivity;
import com.lordetra.android.yakchat.view.ContactsActivity;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The background sync: YakService's alarm polls the server (N/C), downloads messages (K/O) and
 * contacts (F, CU), uploads the device's contacts (R/E) and tells the open screens.
 */
public class SyncTest extends AppTestCase {

	/**
	 * The Robolectric application, used for system services, started services and started
	 * activities, and as the context of the database peers.
	 */
	private Application app;
	private MainActivity home;

	/**
	 * Runs before each test, and again by hand after the server is restarted, so both users exist
	 * on the current server.
	 */
	@Before
	public void twoUsers() throws Exception {
		app = RuntimeEnvironment.getApplication();
		register("bob", "bobpw", new EM_Record("bob@example.org"));
		login("alice", "alicepw");
	}

	@After
	public void closeScreens() throws Exception {
		for (ActivityController<?> screen : screensShown) {
			screen.pause().stop().destroy();
		}
		// The next test starts once this test's sync has ended.
		Field running = YakServerClient.class.getDeclaredField("sendSyncMessageRunning");
		// The flag is private and static, so it is read by reflection with a null instance.
		running.setAccessible(true);
		waitFor(() -> !running.getBoolean(null));
	}

	@Test
	public void messageFromOtherUserArrivesAfterSync() throws Exception {
		// Sent before the app starts, so it arrives only through the first alarm's sync.
		sendFromBob("chat-1", "Hello Alice");
		startHomeAndService();
		ChatSessionsActivity chats = onScreen(tabPage(home, ChatSessionsActivity.class, R.string.btnChat)).get();

		alarmTick();
		// The new-messages badge on the chats tab must count exactly this one message.
		waitFor(() -> "1".equals(home.tabTextNewMessages.getText().toString()));
		assertEquals(View.VISIBLE, home.tabTextNewMessages.getVisibility());
		ChatSession chat = new ChatSessionsPeer(app).getChatByName("chat-1");
		assertEquals("Hello Alice", new MessagePeer(app).getLastMessage(chat.getId()).getText());
		waitFor(() -> screenText(chats.getListView()).contains("bob name"));

		// The app goes to the background and the push service hands over Bob's message.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 1, null);
		// A single process with background importance makes the app appear to be in the background
		// when the push message arrives.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "bob name: Hello Alice"));
		idle();
		// The broadcast asks for C2DMReceiver's service to be started, and it is created here as
		// the system would.
		runStartedService(C2DMReceiver.class);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id R.string.local_service_started, and its ticker
		// must carry the pushed text unchanged.
		waitFor(() -> shadowOf(nm).getNotification(R.string.local_service_started) != null);
		Notification shown = shadowOf(nm).getNotification(R.string.local_service_started);
		assertEquals("bob name: Hello Alice", shown.tickerText.toString());
	}

	@Test
	public void contactsSyncBothWaysWithServer() throws Exception {
		// Alice's other device added Bob on the server; this device has Carol only.
		sendAsOtherClient("alice", "alicepw", "I", yc("bob", "Bobby"));
		// Carol exists only on this device, so she reaches the server only by the upload.
		new ContactPeer(app).insert(new Contact("Carol", "carol", "", "", "", "N", "N", 0, "0"));
		startHomeAndService();

		alarmTick();
		// Alice's whole list on the server (G), asked once this device has Bob.
		waitFor(() -> new ContactPeer(app).getContactByYID("bob") != null
				&& sendAsOtherClient("alice", "alicepw", "G").contains("carol"));
		ContactsActivity friends = onScreen(tabPage(home, ContactsActivity.class, R.string.btnFriends)).get();
		assertTrue(screenText(friends.findViewById(android.R.id.list)).contains("Bobby"));
	}

	@Test
	public void friendArrivingByContactDownloadShowsRegistered() throws Exception {
		// Alice's other device added Bob; this device has no contacts to upload after the download.
		sendAsOtherClient("alice", "alicepw", "I", yc("bob", "Bobby"));
		startHomeAndService();

		alarmTick();
		waitFor(() -> new ContactPeer(app).getContactByYID("bob") != null);
		ContactsActivity friends = onScreen(tabPage(home, ContactsActivity.class, R.string.btnFriends)).get();
		// Registered at the server: the grey dot, not the red "not registered" one.
		assertEquals(R.drawable.greydot, shadowOf(((ImageView) friends.findViewById(R.id.statusicon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void serverSystemMessageShownInDialog() throws Exception {
		// A long maintenance text makes sure the dialog shows the whole message.
		server.systemMessage = "The service will be down for maintenance tonight between two and four o'clock, "
				+ "please plan your chats accordingly and thank you for using it.";
		startHomeAndService();

		alarmTick();
		// The dialog activity is started from the application context, so it is peeked until it is
		// the next started activity, then taken.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
				&& TTPMessageDialog.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
		TTPMessageDialog dialog = Robolectric.buildActivity(TTPMessageDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(screenText(dialog.getWindow().getDecorView()).contains(server.systemMessage));
	}

	@Test
	public void pollWithWrongStoredPasswordShowsServerError() throws Exception {
		startHomeAndService();
		// The stored password is changed after the service has started, so the next poll logs in
		// with it.
		yakSharedPreferences.setString("prefs", "pwd", "wrong");

		alarmTick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("Invalid Password", shadowOf(error).getTitle().toString());
	}

	@Test
	public void pollAfterUnreachableServerRunsAgain() throws Exception {
		startHomeAndService();
		// With the server stopped the poll must report Network Error. The server is then restarted
		// fresh, which is why twoUsers runs again before bob sends.
		ChatServer.stopShared();

		alarmTick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		server = ChatServer.startShared();
		twoUsers();
		sendFromBob("chat-1", "Back again");
		// A second tick must still find the alarm armed and deliver the message.
		alarmTick();
		waitFor(() -> "1".equals(home.tabTextNewMessages.getText().toString()));
	}

	@Test
	public void fqMoreContinuesMessageDownload() throws Exception {
		// Two messages wait at the server; both must be downloaded, giving a badge of "2" and two
		// stored messages in chat-1.
		sendFromBob("chat-1", "First");
		sendFromBob("chat-1", "Second");
		startHomeAndService();

		alarmTick();
		waitFor(() -> "2".equals(home.tabTextNewMessages.getText().toString()));
		ChatSession chat = new ChatSessionsPeer(app).getChatByName("chat-1");
		assertEquals(2, new MessagePeer(app).getCountMessages(chat.getId()));
	}

	@Test
	public void cnSetsPollingIntervalsAndSwitchesChatState() throws Exception {
		// The server sends the polling intervals in seconds and they are stored in milliseconds.
		// 600 becomes 600000 and 20 becomes 20000.
		server.backgroundPolling = "600";
		server.foregroundPolling = "20";
		server.chatStateSwitch = "N";
		startHomeAndService();
		assertNotNull(globalActivityManager.getChatStateServer());

		alarmTick();
		// Chat state switch N must drop the chat state server and set disableChatState; switch Y
		// then brings the server back and clears that flag.
		waitFor(() -> globalActivityManager.getChatStateServer() == null);
		assertTrue(yakSharedPreferences.getBoolean("prefs", "disableChatState", false));
		assertEquals(600000L, yakSharedPreferences.getLong("POLLING_TIME", "backgroundPollingTime", 0));
		assertEquals(20000L, yakSharedPreferences.getLong("POLLING_TIME", "foregroundPollingTime", 0));
		// In the foreground the alarm now repeats at the foreground interval, but not below 30 s.
		assertEquals(30000L, alarms().peekNextScheduledAlarm().interval);

		server.chatStateSwitch = "Y";
		alarmTick();
		waitFor(() -> globalActivityManager.getChatStateServer() != null);
		assertFalse(yakSharedPreferences.getBoolean("prefs", "disableChatState", true));
	}

	@Test
	public void chatStateLoginKeepsPasswordOutOfDeviceLog() throws Exception {
		startHomeAndService();

		// Once the chat state login has been logged, no log line may contain alice's password.
		waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("ONLINE_STATUS")));
		assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("alicepw")));
	}

	private void startHomeAndService() {
		home = onScreen(Robolectric.buildActivity(MainActivity.class).setup()).get();
		// idle lets home's start requests run so the services it asked for are queued.
		idle();
		runStartedService(YakService.class);
		// YakService registered with the push service, whose answer comes to C2DMReceiver.
		runStartedService(C2DMReceiver.class);
	}

	/**
	 * Creates the service that the app asked to start, as the system would.
	 */
	private void runStartedService(Class<? extends android.app.Service> service) {
		Intent intent;
		// Drains the started-services queue, discarding intents for other services until the
		// wanted one is found. startCommand passes flags 0 and start id 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(service, intent).create().startCommand(0, 1);
				return;
			}
		}
		// No started service matched, so the test fails rather than running without it.
		throw new AssertionError(service.getName() + " was not started");
	}

	/**
	 * Fires the sync alarm that YakService armed.
	 */
	private void alarmTick() {
		// Only the next scheduled alarm is fired; a missing alarm fails with a message instead of
		// a null error.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertNotNull("the sync alarm is armed", alarm);
		alarms().fireAlarm(alarm);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static void sendFromBob(String chatSid, String text) throws Exception {
		// bob's own client sends the message to chat-1 with alice as recipient; the server's
		// answer must start with CM.
		String answer = sendAsOtherClient("bob", "bobpw", "S", fl(0), ci(chatSid), em("bob"), em("alice"), tt(text));
		assertTrue(answer, answer.startsWith("CM"));
	}
}
