/*
 * Drives the settings tab of the home screen against the replacement server and checks each
 * setting where its effect shows. That is a toast, another screen's views, a stored preference, or
 * the user's record as a friend's own sync returns it. Each test starts with settingsTabOf, which
 * logs the users in and builds MainActivity. The homeController and home fields it fills are
 * shared with every helper. tap finds a preference row by key and clicks it. open does the same
 * for a preference that starts a screen, reading the started intent from home and building that
 * activity. meAsSeenBy parses the CU record from a friend's N answer, so server-side effects are
 * checked without the app.
 */
package com.lordetra.android.yakchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetra.android.yakchat.api.CU_Record;
import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.settings.BrowserPrefActivity;
import com.lordetra.android.yakchat.settings.MyDetailsActivity;
import com.lordetra.android.yakchat.settings.PasscodeActivity;
import com.lordetra.android.yakchat.settings.PasscodePrefActivity;
import com.lordetra.android.yakchat.settings.WallpaperActivity;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;
import com.lordetra.android.yakchat.view.ChatActivity;
import com.lordetra.android.yakchat.view.ChatSessionsActivity;
import com.lordetra.android.yakchat.view.ContactsActivity;
import com.lordetra.android.yakchat.view.SettingsActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings tab and the screens it opens, against the replacement server.
 */
public class SettingsTest extends AppTestCase {

	/**
	 * Kept alongside home so assertLoginOpensOnHome can pause and resume the same home screen that
	 * settingsTabOf built.
	 */
	private ActivityController<MainActivity> homeController;
	private MainActivity home;

	/**
	 * The status text goes out through the preference dialog. The friend pal then sees it in the
	 * CU record of its own N sync, with padding trimmed.
	 */
	@Test
	public void statusTextIsSeenByFriendAfterSync() throws Exception {
		SettingsActivity settings = settingsTabOf("me", "pal");
		befriend("pal", "me");
		enterStatusText(settings, "Out fishing");

		assertEquals("Status Text Changed Success", ShadowToast.getTextOfLatestToast());
		assertEquals("Out fishing", meAsSeenBy("pal").getStatusText().trim());
	}

	/**
	 * A typed text of more than 60 Cyrillic characters must reach the friend as a leading part of
	 * itself, longer than 60 characters. So it is cut to the field rather than rejected or
	 * garbled, and meAsSeenBy decodes it as UTF-8.
	 */
	@Test
	public void longCyrillicStatusTextIsSeenByFriendCutToItsField() throws Exception {
		SettingsActivity settings = settingsTabOf("me", "pal");
		befriend("pal", "me");
		String typed = "Уехал на рыбалку до конца недели, звоните вечером или пишите сюда, отвечу в понедельник.";
		enterStatusText(settings, typed);

		String seen = meAsSeenBy("pal").getStatusText().trim();
		assertTrue(seen, seen.length() > 60 && typed.startsWith(seen));
	}

	/** Types this status text into its preference's dialog and confirms it. */
	private static void enterStatusText(SettingsActivity settings, String text) {
		// Tapping the row opens the preference's dialog, so getEditText and getDialog below act on
		// the shown dialog; the positive button then stores the text.
		tap(settings, "StatusEditTextPref");
		EditTextPreference status = (EditTextPreference) settings.findPreference("StatusEditTextPref");
		status.getEditText().setText(text);
		((AlertDialog) status.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Ticking the hide-last-seen box must make the server report the user's last login to a friend
	 * as "-1".
	 */
	@Test
	public void hideLastSeenIsHeldByServer() throws Exception {
		SettingsActivity settings = settingsTabOf("me", "pal");
		befriend("pal", "me");
		tap(settings, "HideLastSeenChekBoxPref");

		assertEquals("-1", meAsSeenBy("pal").getLastLogin().trim());
	}

	/**
	 * The checkbox changes the home screen itself: the main layout's background becomes a plain
	 * black ColorDrawable.
	 */
	@Test
	public void blackBackgroundShowsOnHomeScreen() throws Exception {
		SettingsActivity settings = settingsTabOf("me");
		tap(settings, "BlackBackgroundChekBoxPref");

		assertEquals(Color.BLACK, ((ColorDrawable) home.findViewById(R.id.main_layout).getBackground()).getColor());
	}

	@Test
	public void chosenSoundIsSaved() throws Exception {
		// The ringtone picker is an alert dialog; the item whose text is "ding" is clicked and its
		// android.resource URI must land under the "prefs" key NewMessRingtonePref.
		SettingsActivity settings = settingsTabOf("me");
		tap(settings, "NewMessRingtonePref");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		String ding = "android.resource://" + home.getPackageName() + "/raw/ding";
		// Robolectric's media player plays only what it is told about.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, Uri.parse(ding)), new ShadowMediaPlayer.MediaInfo(100, 0));
		shadowOf(picker).clickOnItem(indexOf(picker.getListView(), "ding"));

		assertEquals(ding, yakSharedPreferences.getString("prefs", "NewMessRingtonePref", null));
	}

	/**
	 * After "Extra large" is chosen, a message from pal is synced into chat-1. The first row of
	 * that chat's message list must have a 20.0 text size, within 0.01.
	 */
	@Test
	public void fontSizeShowsInChatMessages() throws Exception {
		SettingsActivity settings = settingsTabOf("me", "pal");
		tap(settings, "FontSizeListPref");
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(sizes).clickOnItem(indexOf(sizes.getListView(), "Extra large"));
		// pal's own client sends the chat message, so it reaches the device only through the sync
		// started next.
		sendAsOtherClient("pal", "pw", "S", fl(0), ci("chat-1"), em("pal"), em("me"), tt("Hi there"));
		UserActions.syncWithServer(home, false);
		waitFor(() -> new ChatSessionsPeer(home).getChatByName("chat-1") != null);
		ChatActivity chat = chatScreen("chat-1").get();

		ListView messages = (ListView) chat.findViewById(R.id.in);
		View row = messages.getAdapter().getView(0, null, messages);
		assertEquals(20.0f, ((TextView) row.findViewById(R.id.text_entry)).getTextSize(), 0.01f);
	}

	/**
	 * me's other client adds pal as a contact at the server. After a sync the friends list shows
	 * pal's icon, and one tap on the preference hides it.
	 */
	@Test
	public void hiddenContactPhotosLeaveFriendsList() throws Exception {
		SettingsActivity settings = settingsTabOf("me", "pal");
		sendAsOtherClient("me", "pw", "I", yc("pal", "Pal"));
		UserActions.syncWithServer(home, false);
		ListView friends = (ListView) tabPage(home, ContactsActivity.class, R.string.btnFriends).get().findViewById(android.R.id.list);
		waitForRows(friends, 1);
		assertEquals(View.VISIBLE, friends.getAdapter().getView(0, null, friends).findViewById(R.id.friendicon).getVisibility());

		tap(settings, "ShowContactPhotosCheckBoxPref");
		// The same adapter is asked for a fresh row view, so the new setting must be read when
		// rows are built, not only when the list is created.
		assertEquals(View.GONE, friends.getAdapter().getView(0, null, friends).findViewById(R.id.friendicon).getVisibility());
	}

	/**
	 * pal's first message opens group-1 with me in it, and me's own client then sends a further S
	 * record to group-1. After that pal's next message is answered with ER. Once the rejoin
	 * preference is tapped, the same send is answered with CM.
	 */
	@Test
	public void rejoinAllChatsMakesServerDeliverAgain() throws Exception {
		SettingsActivity settings = settingsTabOf("me", "pal");
		sendAsOtherClient("pal", "pw", "S", fl(0), ci("group-1"), em("pal"), em("me"), tt("Hi"));
		sendAsOtherClient("me", "pw", "S", fl(2), ci("group-1"), tt("left"));
		assertTrue(sendAsOtherClient("pal", "pw", "S", fl(0), ci("group-1"), tt("Anyone?")).startsWith("ER"));

		tap(settings, "RejoinAllGroupChatsPref");
		assertEquals("All Chats Rejoined", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(sendAsOtherClient("pal", "pw", "S", fl(0), ci("group-1"), tt("Welcome back")).startsWith("CM"));
	}

	/**
	 * A wrong code shows the password_wrong toast and leaves the lock open. The right code then
	 * finishes the lock screen, which lets the chats tab through.
	 */
	@Test
	public void passcodeLocksChatsTabUntilRightCode() throws Exception {
		SettingsActivity settings = settingsTabOf("me");
		setPasscode(settings, "1234", "1234");
		PasscodeActivity lock = lockOfChatsTabAfterRestart();
		type(lock, R.id.passcode, "9999");
		lock.findViewById(R.id.ok).performClick();
		assertEquals(lock.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());

		type(lock, R.id.passcode, "1234");
		lock.findViewById(R.id.ok).performClick();
		assertTrue(lock.isFinishing());
	}

	/**
	 * Saving the same code with no second entry turns the lock off, so after a restart the lock
	 * screen finishes at once.
	 */
	@Test
	public void clearedPasscodeRemovesLock() throws Exception {
		SettingsActivity settings = settingsTabOf("me");
		setPasscode(settings, "1234", "1234");
		setPasscode(settings, "1234", null);

		assertTrue(lockOfChatsTabAfterRestart().isFinishing());
	}

	/**
	 * The picked picture must appear as a bitmap behind the chats list. Clearing and saving again
	 * must remove it once the chats tab is paused and resumed.
	 */
	@Test
	public void chosenWallpaperShowsBehindChatsListAndClearingRemovesIt() throws Exception {
		SettingsActivity settings = settingsTabOf("me");
		WallpaperActivity wallpaper = open(settings, "wallpaperPref", WallpaperActivity.class);
		wallpaper.findViewById(R.id.choose_wallpaper).performClick();
		// The choose button starts a picker for a result; receiveResult hands back the picture as
		// if that picker had answered RESULT_OK.
		ShadowActivity.IntentForResult pick = shadowOf(wallpaper).getNextStartedActivityForResult();
		shadowOf(wallpaper).receiveResult(pick.intent, Activity.RESULT_OK, pickedPicture("beach.png"));
		wallpaper.findViewById(R.id.save_wallpaper).performClick();

		ActivityController<ChatSessionsActivity> chats = tabPage(home, ChatSessionsActivity.class, R.string.btnChat);
		View behindList = chats.get().findViewById(R.id.chat_session_layout);
		waitFor(() -> behindList.getBackground() instanceof BitmapDrawable);

		wallpaper = open(settings, "wallpaperPref", WallpaperActivity.class);
		wallpaper.findViewById(R.id.clear_wallpaper).performClick();
		wallpaper.findViewById(R.id.save_wallpaper).performClick();
		// Pausing and resuming makes the chats tab show again, and only then is the cleared
		// wallpaper expected to take effect.
		chats.pause().resume();
		waitFor(() -> behindList.getBackground() == null);
	}

	/**
	 * The FAQ preference starts BrowserPrefActivity, and that screen's web view must load the FAQ
	 * URL.
	 */
	@Test
	public void faqOpensInBrowserScreen() throws Exception {
		SettingsActivity settings = settingsTabOf("me");
		tap(settings, "FAQPref");
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserPrefActivity.class.getName(), started.getComponent().getClassName());
		BrowserPrefActivity browser = Robolectric.buildActivity(BrowserPrefActivity.class, started).setup().get();

		assertEquals("http://www.messenger.example/androidfaq.html",
				shadowOf((android.webkit.WebView) browser.findViewById(R.id.faqWebView)).getLastLoadedUrl());
	}

	/**
	 * Tell-a-friend starts an ACTION_SEND intent whose text is the invite string followed by a
	 * space and the user's id, here "me".
	 */
	@Test
	public void tellAFriendSendsTheInviteText() throws Exception {
		SettingsActivity settings = settingsTabOf("me");
		tap(settings, "SharePref");
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals(settings.getString(R.string.invite_textMes) + " me", started.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * My details shows the name and email that the login created for me. A new name saved there
	 * finishes the screen and is what pal then sees as me's contact name.
	 */
	@Test
	public void myDetailsShowsAndSavesNameSeenByFriend() throws Exception {
		SettingsActivity settings = settingsTabOf("me", "pal");
		befriend("pal", "me");
		MyDetailsActivity details = openMyDetails(settings);
		assertEquals("me name", text(details, R.id.your_name));
		assertEquals("me@example.org", text(details, R.id.email));

		type(details, R.id.your_name, "Captain");
		details.findViewById(R.id.savebtn).performClick();
		waitFor(details::isFinishing);

		assertEquals("Captain", meAsSeenBy("pal").getContactName().trim());
	}

	/**
	 * The picked picture must show as the avatar and be downloadable from the profile server. The
	 * profile picture pal sees must then differ from the one before.
	 */
	@Test
	public void chosenProfilePictureIsUploadedAndSeenByFriend() throws Exception {
		SettingsActivity settings = settingsTabOf("me", "pal");
		befriend("pal", "me");
		String before = meAsSeenBy("pal").getProfilePic();
		MyDetailsActivity details = openMyDetails(settings);
		details.findViewById(R.id.choose_photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
		shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, pickedPicture("me.png"));
		ImageView avatar = (ImageView) details.findViewById(R.id.avatar_image);
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);

		assertNotNull(httpGet("http://profiles.example/profile-download.php?email=me"));
		assertNotEquals(before, meAsSeenBy("pal").getProfilePic());
	}

	/**
	 * After the delete is confirmed, the server refuses me's own N sync with ER, and the home
	 * screen sends the user to login.
	 */
	@Test
	public void deletingAccountRemovesUserAtServerAndReturnsToLogin() throws Exception {
		SettingsActivity settings = settingsTabOf("me");
		MyDetailsActivity details = openMyDetails(settings);
		details.findViewById(R.id.delete_yak_id).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(details::isFinishing);

		assertTrue(sendAsOtherClient("me", "pw", "N").startsWith("ER"));
		assertLoginOpensOnHome();
	}

	/**
	 * Log out finishes my details and sends home to login without the toast that asks a user to
	 * log in first.
	 */
	@Test
	public void logOutReturnsToLogin() throws Exception {
		SettingsActivity settings = settingsTabOf("me");
		MyDetailsActivity details = openMyDetails(settings);
		details.findViewById(R.id.reset_login).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(details.isFinishing());
		assertLoginOpensOnHome();
		assertNull("a deliberate logout shows no \"please login first\"", ShadowToast.getLatestToast());
	}

	/**
	 * Passes when any log line under the Facebook-Example tag reports a posted dialog; later lines
	 * cannot undo a match because of the |=.
	 */
	@Test
	public void facebookShareReportsPostedDialog() throws Exception {
		SettingsActivity settings = settingsTabOf("me");
		tap(settings, "FacebookShare");
		idle();

		boolean posted = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook-Example")) {
			posted |= item.msg.startsWith("Dialog Success! post_id=");
		}
		assertTrue(posted);
	}

	// ------------------------------------------------------------------ rules the jobs rest on

	@Test
	public void passcodesThatDoNotMatchTurnNoLockOn() throws Exception {
		// Codes that differ keep the passcode screen open, and after a restart the chats tab opens
		// no lock that stays.
		SettingsActivity settings = settingsTabOf("me");
		PasscodePrefActivity screen = open(settings, "turnPasscodePref", PasscodePrefActivity.class);
		type(screen, R.id.passcode, "1234");
		type(screen, R.id.repasscode, "4321");
		screen.findViewById(R.id.savebtn).performClick();

		assertFalse(screen.isFinishing());
		assertTrue(lockOfChatsTabAfterRestart().isFinishing());
	}

	/**
	 * A name of one blank is refused: the screen stays open and pal still sees the name it saw
	 * before.
	 */
	@Test
	public void myDetailsWithoutNameSavesNothing() throws Exception {
		SettingsActivity settings = settingsTabOf("me", "pal");
		befriend("pal", "me");
		String shown = meAsSeenBy("pal").getContactName();
		MyDetailsActivity details = openMyDetails(settings);
		type(details, R.id.your_name, " ");
		details.findViewById(R.id.savebtn).performClick();
		idle();

		assertFalse(details.isFinishing());
		assertEquals(shown, meAsSeenBy("pal").getContactName());
	}

	// ------------------------------------------------------------------ helpers

	/** Registers the others, logs in as me and shows the settings tab of the home screen. */
	private SettingsActivity settingsTabOf(String me, String... others) throws Exception {
		// Each other user logs in before me, so all of them exist at the server. me logs in last,
		// as the user the home screen built next opens for.
		for (String other : others) {
			login(other, "pw");
		}
		login(me, "pw");
		homeController = Robolectric.buildActivity(MainActivity.class).setup();
		home = homeController.get();
		// The settings page is a tab inside home, so the tests work on it while home holds the
		// started intents.
		return tabPage(home, SettingsActivity.class, R.string.btnSettings).get();
	}

	/** Taps the row of the preference with this key, as a person would. */
	private static void tap(SettingsActivity settings, String key) {
		// Walks the adapter rather than the visible children, so a row is found even when it is
		// scrolled out of view. Items that are not a Preference, or that have another key, are
		// skipped.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// A null view is passed, so the click runs through the list's item-click handling
				// as a tap on row i would.
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		// Reached when no row has the key, which fails the test instead of silently tapping
		// nothing.
		throw new AssertionError("no preference " + key);
	}

	/**
	 * Finds the first dialog list item whose text equals the given text. String.valueOf turns each
	 * item, a CharSequence entry, into a comparable String; a null item becomes "null".
	 */
	private static int indexOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				return i;
			}
		}
		// No item matched, so the test fails here rather than clicking a wrong index.
		throw new AssertionError("no item " + text);
	}

	/** Turns the lock on (code typed twice) or, with no second code, off. */
	private void setPasscode(SettingsActivity settings, String code, String again) {
		// Passing null as again leaves the re-entry field untouched, which is how the lock is
		// turned off. Both ways the screen is expected to finish on save.
		PasscodePrefActivity screen = open(settings, "turnPasscodePref", PasscodePrefActivity.class);
		type(screen, R.id.passcode, code);
		if (again != null) {
			type(screen, R.id.repasscode, again);
		}
		screen.findViewById(R.id.savebtn).performClick();
		assertTrue(screen.isFinishing());
	}

	/** The app starts again and the chats tab is shown: the lock screen it opens. */
	private PasscodeActivity lockOfChatsTabAfterRestart() {
		// Running the application's onCreate again stands for an app restart, after which showing
		// the chats tab must start the passcode screen.
		home.getApplication().onCreate();
		tabPage(home, ChatSessionsActivity.class, R.string.btnChat);
		return startedScreen(PasscodeActivity.class);
	}

	/** Taps the preference and builds the screen it starts. */
	private <T extends Activity> T open(SettingsActivity settings, String key, Class<T> screen) {
		tap(settings, key);
		// The intent is read from home's shadow, where the activity started by the preference is
		// recorded.
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private MyDetailsActivity openMyDetails(SettingsActivity settings) {
		return open(settings, "MyDetailsPref", MyDetailsActivity.class);
	}

	/** A small picture in a file, as the gallery hands it back. */
	private Intent pickedPicture(String name) throws Exception {
		// Writes a 40 by 30 ARGB_8888 bitmap as PNG at full quality into the cache directory. The
		// returned intent carries the file URI as its data, the shape of a gallery result.
		File picture = new File(home.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new Intent().setData(Uri.fromFile(picture));
	}

	/** Back on the home screen, nobody is logged in: it opens the login screen. */
	private void assertLoginOpensOnHome() {
		// Pausing and resuming home makes it check the login again, and with nobody logged in it
		// must start LoginActivity.
		homeController.pause().resume();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
	}

	/** The friend adds the user to the contacts at the server, under no nickname of its own. */
	private static void befriend(String friend, String yakId) throws Exception {
		sendAsOtherClient(friend, "pw", "I", yc(yakId, ""));
	}

	/** The friend's sync (N) and the user "me" as its CU record shows it. */
	private static CU_Record meAsSeenBy(String friend) throws Exception {
		// Parsing starts just after the first "CU" in the answer. For example, for an answer whose
		// "CU" starts at index 10, the record is read from index 12 on, decoded as UTF-8. An
		// answer without "CU" fails the assertion with the answer as its message.
		String answer = sendAsOtherClient(friend, "pw", "N");
		int at = answer.indexOf("CU");
		assertTrue(answer, at >= 0);
		return new CU_Record(new ByteArrayInputStream(answer.substring(at + 2).getBytes("UTF-8")));
	}
}
