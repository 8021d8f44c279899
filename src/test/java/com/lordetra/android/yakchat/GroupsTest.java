/*
 * Exercises the groups tab of the home screen. A group is built on GroupsAddGroupActivity by
 * typing a name, picking members through the autocomplete dialog and saving, and the result is
 * read back from the tab's list. Before each test, three other users are registered with "pw-"
 * plus their id as password, the user under test logs in, and the three are stored as local
 * friends for the member suggestions. open pauses the tab and home screen before showing a screen,
 * and backHome resumes them. save calls backHome only when the edit screen finished, so a refused
 * save leaves the screen up for the alert check.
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
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.view.ChatActivity;
import com.lordetra.android.yakchat.view.GroupsActivity;
import com.lordetra.android.yakchat.view.GroupsAddGroupActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The groups tab: Ann makes, edits, deletes and messages local groups of her friends Bob, Carol and
 * Dave, who are other clients of the server.
 */
public class GroupsTest extends AppTestCase {

	/**
	 * Kept to pause and resume the home screen and groups tab around the screens that open starts.
	 */
	private ActivityController<MainActivity> homeController;
	private ActivityController<GroupsActivity> groupsController;
	private MainActivity home;
	private GroupsActivity groups;

	@Before
	public void annAndHerFriends() throws Exception {
		// Registered so the server knows them as recipients; their passwords follow the "pw-" rule
		// that waitForMessage relies on.
		for (String other : new String[] { "bob", "carol", "dave" }) {
			register(other, "pw-" + other);
		}
		login("ann", "secret");
		// Stored with display names, which the member picker matches by typed prefix.
		storeFriend("bob", "Bob");
		storeFriend("carol", "Carol");
		storeFriend("dave", "Dave");
		homeController = onScreen(Robolectric.buildActivity(MainActivity.class).setup());
		home = homeController.get();
		groupsController = tabPage(home, GroupsActivity.class, R.string.btnGroups);
		groups = groupsController.get();
	}

	@Test
	public void createdGroupIsListedWithItsMembers() {
		GroupsAddGroupActivity add = openNewGroup();
		type(add, R.id.group_name, "Team");
		// "Bo" and "Ca" each take their first suggestion, Bob and Carol. The group row then reads
		// the name and the comma-joined members, separated by " | ".
		pickMembers(add, "Bo", "Ca");
		assertEquals("[Bob, Carol]", rows((ListView) add.findViewById(android.R.id.list)).toString());
		save(add);
		assertEquals("[Team | Bob,Carol]", rows(groupList()).toString());
	}

	@Test
	public void groupWithoutNameIsRefused() {
		GroupsAddGroupActivity add = openNewGroup();
		pickMembers(add, "Bo", "Ca");
		// Saving without a name must raise an alert and keep the screen open; backHome is needed
		// because save returns home only on finish.
		save(add);
		assertEquals("Please enter a name for this group", alertMessage());
		assertFalse(add.isFinishing());
		backHome();
		assertEquals(0, groupList().getCount());
	}

	@Test
	public void nameOfNoFriendIsNotTakenAsMember() {
		GroupsAddGroupActivity add = openNewGroup();
		type(add, R.id.group_name, "Team");
		// "Zed" matches no friend, so nothing is committed and only Bob is added; one member is
		// too few for a group.
		pickMembers(add, "Bo", "Zed");
		assertEquals("[Bob]", rows((ListView) add.findViewById(android.R.id.list)).toString());
		save(add);
		assertEquals("Group must contain at least two members", alertMessage());
		backHome();
		assertEquals(0, groupList().getCount());
	}

	@Test
	public void shortNameDoesNotBringInNamesThatDifferFromWhatIsTyped() {
		// "Al" and "Alice" share the prefix "Al", but typing "Alan" must not suggest "Alice",
		// which differs from it at the third letter.
		storeFriend("al", "Al");
		storeFriend("alice", "Alice");
		GroupsAddGroupActivity add = openNewGroup();
		((ViewGroup) add.findViewById(R.id.left_commands)).getChildAt(1).performClick();
		// The second left command opens the add-many dialog, as in pickMembers.
		MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.friends);
		field.requestFocus();
		field.getText().append("Alan");
		field.setSelection(field.getText().length());
		settle();
		for (int i = 0; i < field.getAdapter().getCount(); i++) {
			assertNotEquals("Alice", field.getAdapter().getItem(i).toString());
		}
	}

	@Test
	public void editedGroupShowsNewNameAndMembers() {
		createGroup("Team", "Bo", "Ca");
		// groupDialogButton returns the intent the edit button started, and open shows that
		// screen.
		GroupsAddGroupActivity edit = open(groupDialogButton(0, R.id.edit));
		assertEquals("Team", ((TextView) edit.findViewById(R.id.group_name)).getText().toString());
		ListView members = (ListView) edit.findViewById(android.R.id.list);
		assertEquals("[Bob, Carol]", rows(members).toString());
		type(edit, R.id.group_name, "Crew");
		// The remove button of row 0 drops Bob and "Da" adds Dave, so the saved group lists Carol
		// and Dave under the new name.
		members.getAdapter().getView(0, null, members).findViewById(R.id.remove).performClick();
		pickMembers(edit, "Da");
		save(edit);
		assertEquals("[Crew | Carol,Dave]", rows(groupList()).toString());
	}

	@Test
	public void deletedGroupIsGone() {
		createGroup("Team", "Bo", "Ca");
		groupDialogButton(0, R.id.delete);
		assertEquals(0, groupList().getCount());
	}

	@Test
	public void longPressOnGroupOpensOnlyItsDialog() {
		createGroup("Team", "Bo", "Ca");
		ListView list = groupList();
		View row = list.getChildAt(0);
		// Presses the centre of the first row and waits twice the long-press timeout so the long
		// press fires, then lifts. The group's dialog must open, and the release must not also
		// start a screen as a tap would.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();

		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edit));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void groupNameIsTakenWhateverItsCase() {
		createGroup("Team", "Bo", "Ca");
		GroupsAddGroupActivity add = openNewGroup();
		// The same name in capitals must be refused, leaving the first group as it was.
		type(add, R.id.group_name, "TEAM");
		pickMembers(add, "Bo", "Da");
		save(add);
		assertEquals("Another group already exists with this name", alertMessage());
		backHome();
		assertEquals("[Team | Bob,Carol]", rows(groupList()).toString());
	}

	@Test
	public void messageToGroupReachesAllItsMembers() throws Exception {
		createGroup("Team", "Bo", "Ca");
		ListView list = groupList();
		// A tap on the group row starts the compose screen, whose recipients field must read the
		// group name followed by "-(Group),".
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		MessageActivity compose = open(nextStarted());
		assertEquals("Team-(Group),", ((TextView) compose.findViewById(R.id.contacts)).getText().toString().trim());
		type(compose, R.id.text_send, "hello team");
		compose.findViewById(R.id.button_send).performClick();
		// Sending must start the chat screen; each member's download is then awaited.
		assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());
		String bob = waitForMessage("bob"), carol = waitForMessage("carol");
		assertTrue(bob, bob.contains("hello team"));
		assertTrue(carol, carol.contains("hello team"));
		// One chat, the same on both sides: Ann's chat with both, and its id in both downloads.
		List<ChatSession> chats = new ChatSessionsPeer(home).getAllChatSessions();
		assertEquals(1, chats.size());
		assertEquals(2, new ChatSessionsPeer(home).getFriendsOfChat(chats.get(0).getId()).size());
		assertTrue(bob.contains("CIP" + chats.get(0).getSId()));
		assertTrue(carol.contains("CIP" + chats.get(0).getSId()));
	}

	// ------------------------------------------------------------------ helpers

	private String waitForMessage(String yakId) throws Exception {
		// A one-slot array lets the lambda keep the last answer. The server is asked with K as
		// that member until the answer contains "ME", and that answer is returned.
		final String[] answer = new String[1];
		waitFor(() -> {
			answer[0] = sendAsOtherClient(yakId, "pw-" + yakId, "K");
			return answer[0].contains("ME");
		});
		return answer[0];
	}

	private ListView groupList() {
		return (ListView) groups.findViewById(android.R.id.list);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A missing adapter gives an empty list. Each row view is built fresh from the adapter, so
		// rows off screen are included, and its lines are joined with " | ".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(screenText(row).trim().replace("\n", " | "));
		}
		return rows;
	}

	private Intent nextStarted() {
		// Reads from the application, so screens started by any activity are seen; fails if none
		// was started.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Intent intent) {
		try {
			groupsController.pause();
			homeController.pause();
			// The class comes from the intent's component name, so the intent must name its screen
			// explicitly.
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = onScreen(Robolectric.buildActivity(screen, intent).setup());
			T activity = controller.get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void backHome() {
		homeController.resume();
		groupsController.resume();
		idle();
	}

	private GroupsAddGroupActivity openNewGroup() {
		((ViewGroup) home.findViewById(R.id.left_commands)).getChildAt(0).performClick();
		// With the groups tab shown, the first left command of the home screen starts the
		// new-group screen.
		return open(nextStarted());
	}

	private void createGroup(String name, String... members) {
		GroupsAddGroupActivity add = openNewGroup();
		type(add, R.id.group_name, name);
		pickMembers(add, members);
		save(add);
	}

	/** The "add many" dialog: each name is typed and its first suggestion taken, then OK. */
	private static void pickMembers(GroupsAddGroupActivity add, String... typed) {
		((ViewGroup) add.findViewById(R.id.left_commands)).getChildAt(1).performClick();
		// Each name is typed at the end of the field, and its first suggestion is committed only
		// if it starts with the typed text. The OK button then adds what was picked.
		Dialog dialog = ShadowDialog.getLatestDialog();
		MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) dialog.findViewById(R.id.friends);
		field.requestFocus();
		for (String name : typed) {
			field.getText().append(name);
			field.setSelection(field.getText().length());
			settle();
			if (field.getAdapter().getCount() > 0 && field.getAdapter().getItem(0).toString().startsWith(name)) {
				field.showDropDown();
				field.onCommitCompletion(new CompletionInfo(0, 0, name));
			}
		}
		dialog.findViewById(R.id.ok).performClick();
		idle();
	}

	/** Lets the suggestion filter, which runs on its own thread, post its result. */
	private static void settle() {
		try {
			// Twenty rounds of idling and 20 ms sleeps, about 400 ms in all, give the filter time
			// to finish and its posted result a turn on the main looper.
			for (int i = 0; i < 20; i++) {
				idle();
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private void save(GroupsAddGroupActivity add) {
		((ViewGroup) add.findViewById(R.id.left_commands)).getChildAt(0).performClick();
		// The first left command saves; a refused save leaves the screen open, so home is resumed
		// only when it finishes.
		idle();
		if (add.isFinishing()) {
			backHome();
		}
	}

	private static String alertMessage() {
		// Fails if no alert was shown; otherwise returns the latest alert's message.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		return shadowOf(alert).getMessage().toString();
	}

	/** Long-clicks a group's row and presses a button of its dialog. */
	private Intent groupDialogButton(int position, int button) {
		ListView list = groupList();
		View row = list.getAdapter().getView(position, null, list);
		// Calls the long-click listener directly with a freshly built row view; for the edit
		// button it returns the started intent, and null for any other button.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
		return button == R.id.edit ? nextStarted() : null;
	}
}
