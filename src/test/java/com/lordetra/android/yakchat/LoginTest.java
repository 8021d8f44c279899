/*
 * Drives login and registration from a cold start. MainActivity with the launch intent starts
 * LoginActivity for result, and openLogin keeps that intent in forwarded so tests can build the
 * login screen and later hand its result back. submit fills every field, deriving the display name
 * from the id, and clicks login. shownDialogTitle waits past the progress dialog before reading
 * the answer's dialog. Other tests check what survives a restart: the signed-in account, the
 * chat-state server, settings carried over from preference files, and the tab bar.
 */
package com.lordetra.android.yakchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import chatserver.ChatServer;

import com.lordetra.android.yakactivity.globalActivityManager;
import com.lordetra.android.yakchat.db.DBHelper;
import com.lordetra.android.yakchat.service.YakService;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;
import com.lordetra.android.yakchat.view.ChatSessionsActivity;
import com.lordetra.android.yakchat.view.ContactsActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in and registering through MainActivity and LoginActivity, against the replacement server.
 */
public class LoginTest extends AppTestCase {

	/**
	 * Set by openLogin; tests hand it the login result and then restart it.
	 */
	private ActivityController<MainActivity> home;
	/**
	 * The login screen's intent as the home screen started it, needed to deliver the result back
	 * to the home screen.
	 */
	private Intent forwarded;

	@Test
	public void newUserLogsInLandsOnTabsAndStaysLoggedInAfterRestart() throws Exception {
		LoginActivity login = openLogin();
		submit(login, "alice", "secret", "alice@example.org");
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The login's OK result is delivered to the home screen by hand; restart and resume then
		// let it show the tabs.
		shadowOf(home.get()).receiveResult(forwarded, Activity.RESULT_OK, null);
		home.restart().resume();
		idle();

		assertTabs(home.get());
		// The token is only checked to be all digits, and the name is the capitalised id that
		// submit typed.
		assertTrue(AuthenticationUtils.getAuthToken().matches("\\d+"));
		assertEquals("alice", AuthenticationUtils.getYakUserID());
		assertEquals("Alice", AuthenticationUtils.getLoggedinUserName());
		assertEquals("alice@example.org", AuthenticationUtils.getEmail());
		assertEquals(YakService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertNotNull(globalActivityManager.getChatStateServer());

		// The app ends: its screen and the chat-state connection go.
		home.pause().stop().destroy();
		globalActivityManager.stopChatStateServer();
		// Drains the started-activity queue so loginStarted sees only what the second start does.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// forget the screens started so far
		}
		// A fresh home screen must skip the login and bring the chat-state server back.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
		idle();
		assertFalse(loginStarted());
		assertTabs(again);
		assertNotNull(globalActivityManager.getChatStateServer());
	}

	@Test
	public void anOlderVersionsLoginCarriesOverAlongWithAFloatSetting() throws Exception {
		register("alice", "secret");
		Context context = RuntimeEnvironment.getApplication();
		// The database of a version that kept its settings in preference files, and those files.
		DBHelper.getInstance(context).getWritableDatabase().setVersion(30);
		DBHelper.getInstance(context).close();
		// DBHelper keeps its instance in the static field "mInstance"; clearing it makes the next
		// use open the database afresh from version 30.
		Field instance = DBHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The float goes into the default preferences and must come back as the string "1.5" from
		// the app's own preferences, along with the account keys.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("text_scale", 1.5f).commit();
		context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("yak_id", "alice")
				.putString("pwd", "secret").putString("username", "Alice").putBoolean("acc_ready", true).commit();

		MainActivity again = onScreen(Robolectric.buildActivity(MainActivity.class, launchIntent()).setup()).get();
		idle();
		assertFalse(loginStarted());
		assertTabs(again);
		assertEquals("1.5", yakSharedPreferences.getString("prefs", "text_scale", null));
	}

	@Test
	public void anotherUserLoggedInBringsTheFriendsPageBackHome() throws Exception {
		login("alice", "secret");
		// The friends page is put on screen before the home screen. Logging in as bob then makes
		// the page, on its next resume, start the home screen with FLAG_ACTIVITY_CLEAR_TOP set.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
		ActivityController<ContactsActivity> friends = onScreen(tabPage(main.get(), ContactsActivity.class, R.string.btnFriends));
		onScreen(main);
		login("bob", "secret");
		friends.pause().resume();

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("a screen was started", started);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void typedYakIdStaysWhenTheLoginScreenIsRecreated() {
		openLogin();
		// A second login screen is built from the forwarded intent; recreate must keep the typed
		// id.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, forwarded).setup();
		type(login.get(), R.id.YakID, "alice");
		login.recreate();
		assertEquals("alice", text(login.get(), R.id.YakID));
	}

	@Test
	public void wrongPasswordShowsTheAppsDialogAndStaysLoggedOut() throws Exception {
		LoginActivity login = loginWithWrongPassword();
		assertEquals("Invalid Password", shownDialogTitle());
		assertFalse(AuthenticationUtils.isLoggedIn());
		assertFalse(login.isFinishing());
	}

	@Test
	public void passwordReminderReachesServerAndTheAnswerIsShown() throws Exception {
		loginWithWrongPassword();
		// The neutral button of the wrong-password dialog asks for the reminder; its answer dialog
		// must be titled "Request Sent".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("Request Sent", shownDialogTitle());
	}

	@Test
	public void unreachableServerGivesTheNetworkMessage() throws Exception {
		LoginActivity login = openLogin();
		// The shared server is stopped after the login screen is up, so the request cannot
		// connect.
		ChatServer.stopShared();
		submit(login, "carol", "secret", "");
		assertEquals("Network Error", shownDialogTitle());
		assertFalse(AuthenticationUtils.isLoggedIn());
	}

	@Test
	public void emptyYakIdOrPasswordShowsTheMessageAndSendsNothing() {
		LoginActivity login = openLogin();
		submit(login, "", "secret", "");
		assertEquals(login.getString(R.string.empty_login_id_params), shownMessage());
		// The neutral button closes the first message, so the second one is the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		submit(login, "dave", "", "");
		assertEquals(login.getString(R.string.empty_login_pass_params), shownMessage());
		// YakServerClient notes the port of every connection it opens.
		assertNull(yakSharedPreferences.getString("prefs", "last_used_yak_port", null));
	}

	@Test
	public void messageClosedWithBackGivesWayToTheNextOne() {
		LoginActivity login = openLogin();
		submit(login, "", "secret", "");
		// Closing with back, not a button, must still let the next message show.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		submit(login, "dave", "", "");
		assertEquals(login.getString(R.string.empty_login_pass_params), shownMessage());
	}

	@Test
	public void leavingTheLoginScreenWithoutLoggingInClosesTheApp() {
		openLogin();
		// A cancelled result from the login screen must make the home screen finish on its next
		// resume.
		shadowOf(home.get()).receiveResult(forwarded, Activity.RESULT_CANCELED, null);
		home.restart().resume();
		assertTrue(home.get().isFinishing());
	}

	private LoginActivity openLogin() {
		home = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
		forwarded = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		// The home screen is paused and stopped as it would be under the login screen.
		home.pause().stop();
		return Robolectric.buildActivity(LoginActivity.class, forwarded).setup().get();
	}

	private static void submit(LoginActivity login, String yakId, String password, String email) {
		type(login, R.id.YakID, yakId);
		// The display name is the id with its first letter capitalised, "alice" giving "Alice"; an
		// empty id gives an empty name.
		type(login, R.id.YakName, yakId.isEmpty() ? "" : Character.toUpperCase(yakId.charAt(0)) + yakId.substring(1));
		type(login, R.id.Password, password);
		type(login, R.id.Email, email);
		login.findViewById(R.id.LoginButton).performClick();
		idle();
	}

	private LoginActivity loginWithWrongPassword() throws Exception {
		login("bob", "right");
		// bob is known to the server with the right password, then the app's account info is
		// cleared, so the next login is just a wrong password.
		AuthenticationUtils.clearAccountInfo(false);
		LoginActivity login = openLogin();
		submit(login, "bob", "wrong", "");
		// Waits for the answer dialog so callers find it already shown.
		shownDialogTitle();
		return login;
	}

	/**
	 * Waits for the login's progress dialog to give way to the answer's dialog.
	 */
	private static String shownDialogTitle() throws Exception {
		// The latest alert is read again after the wait, since ProgressDialog is itself an
		// AlertDialog.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static CharSequence shownMessage() {
		// There is no waiting here: these messages come from checks before any request, so no
		// progress dialog may be showing.
		assertFalse("no request runs", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	/**
	 * The tab bar shows the five pages, with the chats page selected.
	 */
	private static void assertTabs(MainActivity activity) {
		String shown = screenText(activity.getWindow().getDecorView());
		// Each of the five tab labels must appear in the window's text.
		for (int label : new int[] {R.string.btnChat, R.string.btnFriends, R.string.btnGroups, R.string.btnMedia, R.string.btnSettings}) {
			assertTrue(shown, shown.contains(activity.getString(label)));
		}
		// Robolectric's TabHost keeps the pages' intents without starting them.
		TabHost.TabSpec current = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabSpec();
		assertEquals(ChatSessionsActivity.class.getName(), shadowOf(current).getContentAsIntent().getComponent().getClassName());
	}

	private static boolean loginStarted() {
		Intent started;
		// Drains the queue of started screens and answers true as soon as LoginActivity is found
		// among them.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (LoginActivity.class.getName().equals(started.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}
}
