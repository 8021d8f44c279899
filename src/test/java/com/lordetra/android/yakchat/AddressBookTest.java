/*
 * Drives the address-book search from A's side. A fake device contacts provider is filled through
 * the ContentResolver. A types own numbers and e-mail on the preference screen, then saves or
 * searches, and the matches screen is checked against what B registered on the server.
 * searchFromPrefs opens a fresh preference screen and relies on the values an earlier save stored,
 * while one test searches without saving. Error cases read the latest AlertDialog, which
 * assertDialog dismisses after each check.
 */
package com.lordetra.android.yakchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lordetra.android.yakchat.api.EM_Record;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.settings.AddressBookMatches;
import com.lordetra.android.yakchat.settings.AdressBookPrefActivity;
import com.lordetra.android.yakchat.view.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Address book search (issue 11), opened from its entry in the settings tab. B is registered with
 * a phone number and an e-mail that are both in A's device contacts.
 */
public class AddressBookTest extends AppTestCase {

	/** The device's contacts provider: rows inserted through the ContentResolver, queried back. */
	public static class DeviceContacts extends DeviceProvider {
		/**
		 * Inserted rows per URI path, so contacts, phones and e-mails each keep their own list in
		 * insertion order, and nothing is removed within a test.
		 */
		private final Map<String, List<ContentValues>> rows = new HashMap<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The URI handed back is the one passed in, with no row id appended.
			rows.computeIfAbsent(uri.getPath(), k -> new ArrayList<>()).add(values);
			return uri;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// An unknown path yields an empty list, and then a cursor with only an _id column and
			// no rows.
			List<ContentValues> list = rows.getOrDefault(uri.getPath(), new ArrayList<>());
			// Columns come from the first row's keys, so every row stored under one path needs the
			// same keys; addDeviceContact puts one shape of row per path.
			String[] cols = list.isEmpty() ? new String[] { "_id" } : list.get(0).keySet().toArray(new String[0]);
			MatrixCursor c = new MatrixCursor(cols);
			for (ContentValues v : list) {
				// The selection text is ignored. When arguments are given, only rows whose
				// contact_id equals the first argument pass, so rows without contact_id, such as
				// the contacts path's, are all skipped.
				if (args != null && !args[0].equals(v.getAsString("contact_id")))
					continue;
				// Values are copied in the cursor's column order, and a key missing from this row
				// becomes null.
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++)
					row[i] = v.get(cols[i]);
				c.addRow(row);
			}
			return c;
		}
	}

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Registers the fake under the contacts authority, so the app's ContactsContract queries
		// reach DeviceContacts; each test gets a new instance with no rows.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		// B registers with an e-mail and gives the server its own phone number.
		register("bob", "pw", new EM_Record("bob@example.org"));
		sendAsOtherClient("bob", "pw", "H", rj("I", "447700900123"), rj("L", "07700900123"));
		// A logs in last, through the app, so the screens below run as A while B stays another
		// client of the server.
		login("alice", "pw");
	}

	@Test
	public void allowedAccessAndValidNumbersListB() {
		// The device number carries a plus sign and dashes while B gave the server only digits;
		// the e-mail equals B's registered one.
		addDeviceContact("1", "+44-7700-900123", "bob@example.org");
		AdressBookPrefActivity prefs = openPrefsFromSettings();
		enterOwn(prefs, true, "447711000555", "07711000555", "alice@example.org");
		// Valid input saves and closes the screen, whereas a failed check leaves it open with a
		// dialog.
		prefs.findViewById(R.id.savebtn_abs).performClick();
		assertTrue(prefs.isFinishing());

		AddressBookMatches matches = searchFromPrefs();
		assertEquals(1, list(matches).getCount());
		String shown = screenText(matches.getWindow().getDecorView());
		// screenText gives one line per visible text, so the newline on both sides checks for a
		// line reading exactly bob, next to B's display name; the screen text is the failure
		// message.
		assertTrue(shown, shown.contains("bob name") && shown.contains("\nbob\n"));
	}

	@Test
	public void numbersTypedJustBeforeSearchAreSearchedWithAndStay() throws Exception {
		// Kept as a controller so the same screen can later be stopped and restarted.
		ActivityController<AdressBookPrefActivity> prefs = Robolectric.buildActivity(AdressBookPrefActivity.class).setup();
		// No save and no e-mail: the search itself has to use and keep what was typed.
		enterOwn(prefs.get(), true, "447711000555", "07711000555", "");
		prefs.get().findViewById(R.id.search_contacts).performClick();
		Robolectric.buildActivity(AddressBookMatches.class, shadowOf(prefs.get()).getNextStartedActivity()).setup();
		// B's address book holds A's number: the search told the server it is A's.
		sendAsOtherClient("bob", "pw", "H", em("9,07711000555;"));
		assertTrue(sendAsOtherClient("bob", "pw", "W").contains("alice"));

		// Stops and restarts the same screen; the typed international number must still be in its
		// field afterwards.
		prefs.pause().stop().restart().start().resume();
		assertEquals("447711000555", text(prefs.get(), R.id.number_int_format));
	}

	@Test
	public void addingBFromTheMatchesMakesBAFriend() throws Exception {
		addDeviceContact("1", "+44-7700-900123", "bob@example.org");
		AdressBookPrefActivity prefs = openPrefs();
		enterOwn(prefs, true, "447711000555", "07711000555", "");
		prefs.findViewById(R.id.savebtn_abs).performClick();
		AddressBookMatches matches = searchFromPrefs();

		ListView lv = list(matches);
		// Tapping the first row must start the add-friend screen for a result with request code
		// 8002.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult add = shadowOf(matches).getNextStartedActivityForResult();
		assertEquals(8002, add.requestCode);
		AddFriendActivity addScreen = Robolectric.buildActivity(AddFriendActivity.class, add.intent).setup().get();
		addScreen.findViewById(R.id.AddButton).performClick();
		assertTrue(addScreen.isFinishing());

		// The locally stored friend bears the name B registered under, which ya builds as the id
		// plus " name".
		assertEquals("bob name", new ContactPeer(context).getContactByYID("bob").getName());
		// The addition reaches the server in the background: A's G answer, asked as another
		// client, must name B within waitFor's 20 seconds.
		waitFor(() -> sendAsOtherClient("alice", "pw", "G").contains("bob"));
	}

	@Test
	public void emptyOrMismatchedNumberOrInvalidEmailIsRefusedAndNothingUploaded() throws Exception {
		addDeviceContact("1", "+44-7700-900123", "bob@example.org");
		AdressBookPrefActivity prefs = openPrefs();
		// Three refusals in turn, each shown in a dialog with the screen left open: an empty
		// international number, a home number that differs from it, and an e-mail without @.
		enterOwn(prefs, true, "", "07711000555", "");
		assertSaveShows(prefs, R.string.addrbook_search_nullPhoneError);
		enterOwn(prefs, true, "447711000555", "07711000999", "");
		assertSaveShows(prefs, R.string.addrbook_search_PhoneMismatchError);
		enterOwn(prefs, true, "447711000555", "07711000555", "alice-at-example");
		assertSaveShows(prefs, R.string.addrbook_search_emailNotValidError);

		// The server load with empty arguments must come back empty.
		assertTrue(UserActions.loadAddressBookFromServer("", "", "", "", context).isEmpty());
	}

	@Test
	public void refusedAccessGetsTheMessage() {
		AdressBookPrefActivity prefs = openPrefs();
		enterOwn(prefs, false, "447711000555", "07711000555", "");
		prefs.findViewById(R.id.search_contacts).performClick();
		assertDialog(R.string.addrbook_search_allowAccessError);
		// No activity may start, so the matches screen is never reached.
		assertEquals(null, shadowOf(prefs).getNextStartedActivity());
	}

	@Test
	public void noMatchShowsAnEmptyList() {
		addDeviceContact("1", "+44-7700-900777", "carol@example.org");
		AdressBookPrefActivity prefs = openPrefs();
		enterOwn(prefs, true, "447711000555", "07711000555", "");
		prefs.findViewById(R.id.savebtn_abs).performClick();

		AddressBookMatches matches = searchFromPrefs();
		assertEquals(0, list(matches).getCount());
		// Exact text: with no rows only the Done and Refresh labels are visible, so any other
		// visible text would fail it.
		assertEquals("Done\nRefresh\n", screenText(matches.getWindow().getDecorView()));
	}

	// ---------------------------------------------------------------- helpers

	private void addDeviceContact(String id, String phone, String email) {
		// One contact as three rows linked by the same id: the contact row under _ID with
		// HAS_PHONE_NUMBER set, then a phone row and an e-mail row keyed by CONTACT_ID, which
		// DeviceContacts.query filters on.
		ContentResolver cr = context.getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts._ID, id);
		contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, "1");
		cr.insert(ContactsContract.Contacts.CONTENT_URI, contact);
		ContentValues p = new ContentValues();
		p.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
		p.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
		cr.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, p);
		ContentValues e = new ContentValues();
		e.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);
		e.put(ContactsContract.CommonDataKinds.Email.DATA, email);
		cr.insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, e);
	}

	private AdressBookPrefActivity openPrefsFromSettings() {
		// Noted with onScreen so the home screen is paused when the test ends.
		MainActivity home = onScreen(Robolectric.buildActivity(MainActivity.class).setup()).get();
		SettingsActivity settings = tabPage(home, SettingsActivity.class, R.string.btnSettings).get();
		// Taps every settings entry whose intent names the address-book screen; the loop never
		// breaks, and startedScreen then takes the last one started.
		ListAdapter entries = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			Intent target = entries.getItem(i) instanceof Preference ? ((Preference) entries.getItem(i)).getIntent() : null;
			if (target != null && target.getComponent() != null
					&& AdressBookPrefActivity.class.getName().equals(target.getComponent().getClassName())) {
				// The list view argument is null, and position and id are both the entry index.
				settings.getListView().performItemClick(null, i, i);
			}
		}
		return startedScreen(AdressBookPrefActivity.class);
	}

	private static AdressBookPrefActivity openPrefs() {
		// A new screen on each call; whatever it shows comes from what an earlier save stored.
		return Robolectric.buildActivity(AdressBookPrefActivity.class).setup().get();
	}

	private static void enterOwn(Activity screen, boolean allow, String intNumber, String homeNumber, String email) {
		((CheckBox) screen.findViewById(R.id.allow_access_cb)).setChecked(allow);
		type(screen, R.id.number_int_format, intNumber);
		type(screen, R.id.number_home_format, homeNumber);
		type(screen, R.id.email_edit, email);
	}

	/** Opens the screen again (the saved values come back) and taps Search contacts. */
	private static AddressBookMatches searchFromPrefs() {
		AdressBookPrefActivity prefs = openPrefs();
		prefs.findViewById(R.id.search_contacts).performClick();
		// A refused search leaves this null and fails here.
		Intent search = shadowOf(prefs).getNextStartedActivity();
		assertNotNull(search);
		AddressBookMatches matches = Robolectric.buildActivity(AddressBookMatches.class, search).setup().get();
		// Runs posted main-thread work so the list is filled before callers count its rows.
		idle();
		return matches;
	}

	private static ListView list(Activity matches) {
		return (ListView) matches.findViewById(R.id.matches);
	}

	private static void assertSaveShows(AdressBookPrefActivity prefs, int message) {
		prefs.findViewById(R.id.savebtn_abs).performClick();
		assertDialog(message);
		assertFalse(prefs.isFinishing());
	}

	private static void assertDialog(int message) {
		// Compares the latest alert dialog's message with the string resource, then dismisses it
		// before the next step.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
	}
}
