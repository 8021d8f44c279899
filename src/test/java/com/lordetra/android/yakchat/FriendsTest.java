/*
 * Drives the friends page of the home screen through Robolectric and checks two things: what its
 * list shows, and what the server holds, which it learns by asking the server as a second client.
 * Each test builds its screen with friendsTabOf. That helper logs in the other users, then the
 * user under test, then opens the home screen and its friends tab. It keeps the controllers in
 * fields so addFriend and openAddFriend can pause and resume the screens in the order a device
 * would. Dialog helpers read the latest dialog Robolectric recorded, so each must run right after
 * the click that opens it. Server-side effects are awaited with waitFor rather than asserted at
 * once.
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
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;
import com.lordetra.android.yakchat.view.ContactsActivity;
import com.lordetra.android.yakchat.view.FriendDetailsActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * The friends tab: add, rename, delete, block, details, invite and sort, against the replacement
 * server.
 */
public class FriendsTest extends AppTestCase {

	/**
	 * Home screen from friendsTabOf; its header holds the commands headerChoice clicks, and it
	 * serves as context for the details intent.
	 */
	private MainActivity home;
	/**
	 * These controllers let addFriend and openAddFriend pause the home screen and the friends tab
	 * while the add screen is up, and resume them after it finishes.
	 */
	private ActivityController<MainActivity> homeScreen;
	private ActivityController<ContactsActivity> page;
	/**
	 * Set by openAddFriend for each add screen it opens and destroyed by addFriend, so addFriend
	 * must come after openAddFriend.
	 */
	private ActivityController<AddFriendActivity> addScreen;
	/**
	 * Password of the last other user friendsTabOf logged in, read right after that login;
	 * bobSends uses it, so it is Bob's only when "bob" is the last of the others, as in
	 * friendsWithBob.
	 */
	private String bobPassword;

	@Test
	public void addingKnownYakIdListsFriendAndServerKeepsIt() throws Exception {
		ContactsActivity friends = friendsTabOf("alice", "bob");
		addFriend(friends, "bob", "Bobby");

		// "Last seen" is awaited as the sign that the server's answer for bob reached the list;
		// the chosen name and the server's G answer are checked after it.
		waitFor(() -> listText(friends).contains("Last seen"));
		assertTrue(listText(friends).contains("Bobby"));
		assertTrue(contactsAtServer().contains("bob"));
	}

	@Test
	public void addingUnknownYakIdShowsNotRegistered() throws Exception {
		ContactsActivity friends = friendsTabOf("alice");
		addFriend(friends, "nobody", "Nobody");

		// The stored status must turn "N" first; idle then lets the list redraw, and the row must
		// read the name over the not-registered line with no "Last seen".
		waitFor(() -> "N".equals(contact("nobody").getStatus()));
		idle();
		assertTrue(listText(friends).contains("Nobody\nFriends YAK ID not registered"));
		assertFalse(listText(friends).contains("Last seen"));
	}

	@Test
	public void addingOwnYakIdListsNothing() throws Exception {
		ContactsActivity friends = friendsTabOf("alice");
		addFriend(friends, "alice", "Me");

		// Adding one's own id ends with the stored contact flagged deleted (1), after which the
		// list must empty.
		waitFor(() -> contact("alice").getDeleted() == 1);
		waitFor(() -> listText(friends).isEmpty());
	}

	@Test
	public void emptyYakIdIsRefusedBeforeAnyRequest() throws Exception {
		ContactsActivity friends = friendsTabOf("alice");
		AddFriendActivity add = openAddFriend(friends);
		// Three spaces must count as an empty id: the add screen shows its message, stays open,
		// stores no contact and sends nothing.
		type(add, R.id.FriendYakID, "   ");
		type(add, R.id.FriendYakName, "Nobody");
		add.findViewById(R.id.AddButton).performClick();

		assertEquals("YakId field must be completed.", shownMessages());
		assertFalse(add.isFinishing());
		assertNull(contact(""));
		assertFalse(contactsAtServer().contains("Nobody"));
	}

	@Test
	public void renamingShowsNewName() throws Exception {
		ContactsActivity friends = friendsWithBob();
		// renameDialog types the new name; the positive button submits it, and first the list,
		// then the server's G answer, must show "Robert".
		AlertDialog rename = renameDialog(friends, "Robert");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> listText(friends).contains("Robert"));
		assertFalse(listText(friends).contains("Bobby"));
		waitFor(() -> contactsAtServer().contains("Robert"));
	}

	@Test
	public void deletingRemovesFriend() throws Exception {
		ContactsActivity friends = friendsWithBob();
		longClickDialog(friends).findViewById(R.id.delete).performClick();

		// idle lets the local delete reach the list before it is read; the server side changes
		// later and is awaited on its own.
		idle();
		assertFalse(listText(friends).contains("Bobby"));
		waitFor(() -> !contactsAtServer().contains("bob"));
	}

	@Test
	public void reAddingDeletedFriendPutsThemBackAtServer() throws Exception {
		ContactsActivity friends = friendsWithBob();
		longClickDialog(friends).findViewById(R.id.delete).performClick();
		// The removal must reach the server before re-adding, otherwise the final wait could pass
		// on the old entry.
		waitFor(() -> !contactsAtServer().contains("bob"));

		addFriend(friends, "bob", "Bobby");
		waitFor(() -> contactsAtServer().contains("bob"));
	}

	@Test
	public void blockingStopsMessagesAndUnblockingRestoresThem() throws Exception {
		ContactsActivity friends = friendsWithBob();
		// One button toggles blocking; its label tells which action a press will perform.
		Button block = (Button) longClickDialog(friends).findViewById(R.id.block);
		assertEquals("Block contact", block.getText().toString());
		block.performClick();
		idle();
		// After blocking, the status icon must have been built from the blocked drawable resource.
		assertEquals(R.drawable.contact_blocked, shadowOf(((ImageView) friends.findViewById(R.id.statusicon))
				.getDrawable()).getCreatedFromResId());
		// "SY*" after blocking and "SN*" after unblocking are matched in the server's G answer
		// exactly as they appear there.
		waitFor(() -> contactsAtServer().contains("SY*"));
		// While blocked, bob's send must be answered with "2244". After unblocking, the answer
		// must carry no "ER", and the unread count must reach exactly one, so the message sent
		// while blocked is not counted.
		assertTrue(bobSends("while blocked").contains("2244"));

		block = (Button) longClickDialog(friends).findViewById(R.id.block);
		assertEquals("Unblock contact", block.getText().toString());
		block.performClick();
		waitFor(() -> contactsAtServer().contains("SN*"));
		assertFalse(bobSends("hello again").contains("ER"));
		waitFor(() -> new ChatSessionsPeer(friends).getCountUnreadMessages() == 1);
	}

	@Test
	public void detailsShowNameAndYakId() throws Exception {
		friendsWithBob();
		// The details screen gets the stored contact's local id under "friend_id"; the window text
		// must show the name line and then the id line.
		Intent open = new Intent(home, FriendDetailsActivity.class).putExtra("friend_id", contact("bob").getId());
		FriendDetailsActivity details = onScreen(Robolectric.buildActivity(FriendDetailsActivity.class, open).setup()).get();

		String shown = screenText(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Bobby\nbob\n"));
	}

	@Test
	public void invitesGoOutBySmsAndEmailWithInviteText() throws Exception {
		// Registers PhoneBook as the contacts provider so the invite's lookups get one fixed phone
		// number and one fixed address.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
		ContactsActivity friends = friendsTabOf("alice");
		// The expected invite is the app's invite text, a space, and the sender's id.
		String invite = friends.getString(R.string.invite_textMes) + " alice";

		// Clicking the phone row of the invite dialog must start ACTION_VIEW with the number under
		// "address" and the invite under "sms_body".
		pickFromPhoneBook(friends).findViewById(R.id.phoneNumber).performClick();
		Intent sms = shadowOf(friends).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("5550100", sms.getStringExtra("address"));
		assertEquals(invite, sms.getStringExtra("sms_body"));

		pickFromPhoneBook(friends).findViewById(R.id.email).performClick();
		// The mail intent arrives wrapped inside the started intent's EXTRA_INTENT and must be
		// ACTION_SEND with the address and the invite text.
		Intent mail = shadowOf(friends).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("carol@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(invite, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sortingByEachChoiceReordersList() throws Exception {
		ContactsActivity friends = friendsTabOf("alice");
		// Rows are written straight to the database with last logins 200, 300 and 100 above a
		// common base. Choice 0 orders by name (Amy Max Zed). Choice 1 orders latest login first
		// (Zed 300, Amy 200, Max 100). Choice 2 gives Amy Zed Max, the order the rows were stored,
		// which is also yak id order.
		store("bob", "Amy", "1000000200");
		store("carol", "Zed", "1000000300");
		store("dave", "Max", "1000000100");

		assertEquals("Amy Max Zed", sortedBy(friends, 0));
		assertEquals("Zed Amy Max", sortedBy(friends, 1));
		assertEquals("Amy Zed Max", sortedBy(friends, 2));
	}

	@Test
	public void lastLoginOrderStaysWhenContactsUpdateArrives() throws Exception {
		ContactsActivity friends = friendsTabOf("alice");
		store("bob", "Amy", "1000000200");
		store("carol", "Zed", "1000000300");
		assertEquals("Zed Amy", sortedBy(friends, 1));

		// Dave is stored after the last-login sort was chosen; the broadcast makes the page
		// reload, and the three rows must keep that sort with Max (100) last.
		store("dave", "Max", "1000000100");
		friends.sendBroadcast(new Intent("RECEIVED_MESSAGE_UPDATE_CONTACTS"));
		waitFor(() -> ((ListView) friends.findViewById(android.R.id.list)).getCount() == 3);
		assertEquals("Zed Amy Max", shownNames(friends));
	}

	@Test
	public void renameFailureShowsMessageInsteadOfCrash() throws Exception {
		ContactsActivity friends = friendsWithBob();
		// Changing the stored password makes the app's next request fail; the test needs an error
		// dialog in place of a crash.
		yakSharedPreferences.setString("prefs", "pwd", "refused");
		renameDialog(friends, "Robert").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> shownMessages().contains(friends.getString(R.string.message_unknown_server_error)));
	}

	@Test
	public void blockFailureShowsMessageInsteadOfCrash() throws Exception {
		ContactsActivity friends = friendsWithBob();
		// Same setup as the rename failure, but blocking must show the server's password-mismatch
		// text.
		yakSharedPreferences.setString("prefs", "pwd", "refused");
		longClickDialog(friends).findViewById(R.id.block).performClick();

		waitFor(() -> shownMessages().contains("your password does not match"));
	}

	/** Registers the others, logs in as me and shows the friends page in the home screen. */
	private ContactsActivity friendsTabOf(String me, String... others) throws Exception {
		// Each other user is logged in once so the server knows them; the final login decides who
		// the app is signed in as.
		for (String other : others) {
			login(other, "pw");
			bobPassword = AuthenticationUtils.getPassword();
		}
		login(me, "pw");
		homeScreen = onScreen(Robolectric.buildActivity(MainActivity.class).setup());
		home = homeScreen.get();
		// tabPage returns the friends tab's controller, kept in page for later pause and resume.
		page = tabPage(home, ContactsActivity.class, R.string.btnFriends);
		return page.get();
	}

	/** Alice with Bob added as "Bobby", his server answer stored and shown. */
	private ContactsActivity friendsWithBob() throws Exception {
		ContactsActivity friends = friendsTabOf("alice", "bob");
		addFriend(friends, "bob", "Bobby");
		waitFor(() -> listText(friends).contains("Last seen"));
		return friends;
	}

	private void addFriend(ContactsActivity friends, String yakId, String name) {
		AddFriendActivity add = openAddFriend(friends);
		type(add, R.id.FriendYakID, yakId);
		type(add, R.id.FriendYakName, name);
		add.findViewById(R.id.AddButton).performClick();
		// Finishing shows the add was accepted; the lifecycle steps below are the ones Robolectric
		// does not run by itself.
		assertTrue(add.isFinishing());
		// The platform closes the finished screen and resumes the home screen under it.
		addScreen.pause().stop().destroy();
		homeScreen.resume();
		page.resume();
		// idle lets posted work run before callers read the list.
		idle();
	}

	/** Taps the add button of the header and "Add Known Yak ID", and opens the screen it starts. */
	private AddFriendActivity openAddFriend(ContactsActivity friends) {
		// Item 0 of the header's choice dialog must start AddFriendActivity for result with
		// request code 8002.
		ShadowActivity.IntentForResult started = headerChoice(friends, 0);
		assertEquals(AddFriendActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(8002, started.requestCode);
		// The friends tab and home screen are paused before the add screen is built, as the
		// platform would.
		page.pause();
		homeScreen.pause();
		addScreen = onScreen(Robolectric.buildActivity(AddFriendActivity.class, started.intent).setup());
		return addScreen.get();
	}

	/** Taps "Send Invite", picks a phone book entry, and returns the invite dialog. */
	private Dialog pickFromPhoneBook(ContactsActivity friends) {
		// Item 1 starts a contacts pick. The result points at contact 7, which PhoneBook answers
		// whatever the id is; the invite dialog opened on that result is the latest dialog.
		ShadowActivity.IntentForResult started = headerChoice(friends, 1);
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		shadowOf(friends).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		return ShadowDialog.getLatestDialog();
	}

	private ShadowActivity.IntentForResult headerChoice(ContactsActivity friends, int item) {
		((LinearLayout) home.findViewById(R.id.right_commands)).getChildAt(0).performClick();
		// The first child of the home screen's right commands is clicked to open the choice
		// dialog. The chosen item must start an activity for result, or the assertion fails.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowActivity.IntentForResult started = shadowOf(friends).getNextStartedActivityForResult();
		assertNotNull(started);
		return started;
	}

	/** Long-presses the first row and returns the dialog it opens. */
	private static Dialog longClickDialog(ContactsActivity friends) {
		ListView list = (ListView) friends.findViewById(android.R.id.list);
		// Calls the page's long-click handler directly with the first row, so the list must
		// already hold a row.
		friends.onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		return ShadowDialog.getLatestDialog();
	}

	/** Opens "Rename contact" on the first row and types the new name. */
	private static AlertDialog renameDialog(ContactsActivity friends, String newName) {
		longClickDialog(friends).findViewById(R.id.rename).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		// The fourth child of the rename dialog's view is taken as the name field.
		LinearLayout fields = (LinearLayout) shadowOf(rename).getView();
		((EditText) fields.getChildAt(3)).setText(newName);
		return rename;
	}

	private static String sortedBy(ContactsActivity friends, int choice) {
		// Opens the sort menu, picks the choice in its dialog, and lets the list redo itself
		// before the names are read.
		shadowOf(friends).clickMenuItem(R.id.sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		idle();
		return shownNames(friends);
	}

	private static String shownNames(ContactsActivity friends) {
		ListView list = (ListView) friends.findViewById(android.R.id.list);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each list item is a cursor row; its "name" column is read and the names are joined
			// with single spaces.
			Cursor row = (Cursor) list.getItemAtPosition(i);
			names.append(i > 0 ? " " : "").append(row.getString(row.getColumnIndex("name")));
		}
		return names.toString();
	}

	/**
	 * Writes a contact straight to the local database without the server, so tests that use it
	 * exercise only the list.
	 */
	private static void store(String yakId, String name, String lastLogin) {
		Contact c = new Contact();
		c.setYid(yakId);
		c.setName(name);
		c.setLastLogin(lastLogin);
		c.insert(RuntimeEnvironment.getApplication());
	}

	private static Contact contact(String yakId) {
		return new ContactPeer(RuntimeEnvironment.getApplication()).getContactByYID(yakId);
	}

	/** The messages of the alert dialogs shown so far, one a line. */
	private static String shownMessages() {
		StringBuilder out = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only alert dialogs still showing with a message are counted, so closed dialogs and
			// those without a message are left out.
			if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null) {
				out.append(out.length() > 0 ? "\n" : "").append(shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		return out.toString();
	}

	/** The contact list the server keeps for the logged in user, as its answer to G. */
	private static String contactsAtServer() throws Exception {
		// Asks the server as another client, using the logged-in user's own id and password; tests
		// search the whole answer text.
		return sendAsOtherClient(AuthenticationUtils.getYakUserID(), AuthenticationUtils.getPassword(), "G");
	}

	/** Bob sends a one-to-one message to Alice from his own device; returns the server's answer. */
	private String bobSends(String text) throws Exception {
		// The server's answer is returned whole for the caller to search.
		return sendAsOtherClient("bob", bobPassword, "S", fl(0), ci("bob-alice"), em("bob"), em("alice"), tt(text));
	}

	private static String listText(ContactsActivity friends) {
		return screenText(friends.findViewById(android.R.id.list));
	}

	/** The phone book with one entry, as the contacts provider answers the invite's queries. */
	public static class PhoneBook extends DeviceProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Phone queries are told apart by the Phone content URI prefix; every other query,
			// email included, gets the single address row.
			boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
			MatrixCursor rows = new MatrixCursor(new String[] {phones ? Phone.NUMBER : Email.ADDRESS});
			rows.addRow(new Object[] {phones ? "5550100" : "carol@example.org"});
			return rows;
		}
	}
}
