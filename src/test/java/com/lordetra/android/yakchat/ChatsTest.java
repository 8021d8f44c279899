/*
 * Exercises chats end to end: A uses the app, while B, C and in one test dave talk to the server
 * directly as other clients. Incoming messages are S transactions made of fl, ci with the chat id,
 * em records for sender and members, and tt with the text. A's app picks them up when a test calls
 * UserActions.syncWithServer, and waitFor then runs the main looper until the database or the
 * screen shows them. What A sent is checked by asking the server as B or C with an O transaction.
 */
package com.lordetra.android.yakchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lordetra.android.yakchat.db.ChatSessionsPeer;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.entity.MultiAutoCompleteItem;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;
import com.lordetra.android.yakchat.view.ChatActivity;
import com.lordetra.android.yakchat.view.ChatSessionsActivity;
import com.lordetra.android.yakchat.view.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Chats: the chats tab, the chat screen and the new-message screen, with A (the app's user) and
 * B, C (other clients of the replacement server) as friends.
 */
public class ChatsTest extends AppTestCase {

	/**
	 * Yak ids of the three users and the one password they all share.
	 */
	private static final String A = "alice", B = "bob", C = "carol", PW = "secret";

	private Context context;
	/**
	 * B's user id as the server answered it at registration; the chat-state lines sent as B start
	 * with it.
	 */
	private String bUserId;

	@Before
	public void friends() throws Exception {
		context = RuntimeEnvironment.getApplication();
		bUserId = register(B, PW);
		register(C, PW);
		login(A, PW);
		addFriend(B);
		addFriend(C);
		sendAsOtherClient(B, PW, "I", yc(A, A + " name"));
		sendAsOtherClient(C, PW, "I", yc(A, A + " name"));
	}

	@Test
	public void sendAndReceiveInChatOpenedFromChatsTab() throws Exception {
		// B writes before the home screen exists; the sync further down brings the message in.
		sendAsOtherClient(B, PW, "S", fl(0), ci("chat-ab"), em(B), em(A), tt("Hi Alice"));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ChatSessionsActivity chats = tabPage(home, ChatSessionsActivity.class, R.string.btnChat).get();
		assertNotNull(chats);
		UserActions.syncWithServer(context, false);
		ListView list = chats.getListView();
		// The sync stores in the background, so the row is waited for rather than read at once.
		waitForRows(list, 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Hi Alice", text(row, R.id.textmessage));
		// The single unread message shows as the new-message count.
		assertEquals("1", text(row, R.id.newmessages));

		shadowOf(list).performItemClick(0);
		ChatActivity chat = startedScreen(ChatActivity.class);
		type(chat, R.id.text_send_chat, "Hello Bob");
		chat.findViewById(R.id.button_send).performClick();
		idle();
		ListView messages = (ListView) chat.findViewById(R.id.in);
		// Position 1 is A's reply, after B's first message at position 0.
		View sent = messages.getAdapter().getView(1, null, messages);
		assertTrue(screenText(sent).contains("Hello Bob"));
		// The not_send view stays hidden on the sent row.
		assertEquals(View.GONE, sent.findViewById(R.id.not_send).getVisibility());

		// The server holds A's text for B under the same chat id.
		String got = sendAsOtherClient(B, PW, "O");
		assertTrue(got, got.contains("chat-ab") && got.contains("Hello Bob"));

		sendAsOtherClient(B, PW, "S", fl(0), ci("chat-ab"), em(B), em(A), tt("Fine, thanks"));
		UserActions.syncWithServer(context, false);
		// The reply must appear in the chat screen that is already open, without building it
		// again.
		waitFor(() -> screenText(chat.getWindow().getDecorView()).contains("Fine, thanks"));
	}

	@Test
	public void newMessageToTwoFriendsPickedWithAutocompleteMakesOneChat() throws Exception {
		Intent compose = new Intent(context, MessageActivity.class);
		// An empty contacts list, so the recipients come only from the autocomplete picks below.
		compose.putExtra("contacts", new java.util.ArrayList<Integer>());
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, compose).setup().get();
		android.widget.MultiAutoCompleteTextView to = message.findViewById(R.id.contacts);
		pick(to, B + " name");
		pick(to, C + " name");
		type(message, R.id.text_send, "Hello both");
		message.findViewById(R.id.button_send).performClick();
		idle();

		java.util.ArrayList<ChatSession> chats = new ChatSessionsPeer(context).getAllChatSessionsArray();
		// Both picks end in one session holding two participants.
		assertEquals(1, chats.size());
		assertEquals(2, chats.get(0).getParticipants().size());
		String sid = chats.get(0).getSId();
		// Each friend's O answer has to carry the new chat id and the text.
		for (String friend : new String[] {B, C}) {
			String got = sendAsOtherClient(friend, PW, "O");
			assertTrue(got, got.contains(sid) && got.contains("Hello both"));
		}
		// Sending also starts the chat screen.
		assertNotNull(startedScreen(ChatActivity.class));
	}

	@Test
	public void emptyTextIsNotSent() throws Exception {
		ChatActivity chat = chatWithB();
		// Counted before the tap, since chatWithB already shows B's first message.
		int shown = ((ListView) chat.findViewById(R.id.in)).getAdapter().getCount();
		chat.findViewById(R.id.button_send).performClick();
		idle();
		assertEquals(shown, ((ListView) chat.findViewById(R.id.in)).getAdapter().getCount());
		// B's O answer must equal this string exactly, so anything A queued for B would make it
		// differ.
		assertEquals("MTP001*", sendAsOtherClient(B, PW, "O"));
	}

	@Test
	public void longClickDeleteRemovesTheChatFromTheList() throws Exception {
		sendAsOtherClient(B, PW, "S", fl(0), ci("chat-ab"), em(B), em(A), tt("Hi Alice"));
		// Here the sync runs before the home screen is built, unlike the first test.
		UserActions.syncWithServer(context, false);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = tabPage(home, ChatSessionsActivity.class, R.string.btnChat).get().getListView();
		waitForRows(list, 1);
		View row = list.getAdapter().getView(0, null, list);
		// The long-click listener is called directly with the row view and its adapter id.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
		// Item 0 of the dialog the long click opens is taken as the delete choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void leftChatIsNotDeliveredUntilRejoinAll() throws Exception {
		sendAsOtherClient(B, PW, "S", fl(0), ci("group-1"), em(B), em(A), em(C), tt("Hi all"));
		UserActions.syncWithServer(context, false);
		ChatActivity chat = open("group-1");
		// Leave is chosen from the chat screen's menu, and idle lets it take effect before
		// counting.
		shadowOf(chat).clickMenuItem(R.id.leave);
		idle();
		int shown = messagesIn("group-1");

		// B names only itself and sends under the group id A left.
		sendAsOtherClient(B, PW, "S", fl(0), ci("group-1"), em(B), tt("Still there?"));
		UserActions.syncWithServer(context, false);
		idle();
		// Nothing new may be stored while A is out of the chat.
		assertEquals(shown, messagesIn("group-1"));

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingsActivity settings = tabPage(home, SettingsActivity.class, R.string.btnSettings).get();
		// The rejoin preference's click listener is called directly, as a tap would.
		android.preference.Preference rejoin = settings.findPreference("RejoinAllGroupChatsPref");
		rejoin.getOnPreferenceClickListener().onPreferenceClick(rejoin);
		sendAsOtherClient(B, PW, "S", fl(0), ci("group-1"), em(B), tt("Welcome back"));
		UserActions.syncWithServer(context, false);
		// After rejoining, exactly one more message is stored; shown is captured by the lambda, so
		// it is never reassigned.
		waitFor(() -> messagesIn("group-1") == shown + 1);
	}

	@Test
	public void receiptsDialogListsWhoGotTheMessage() throws Exception {
		// Read receipts are switched on in the prefs store before the chat screen opens.
		yakSharedPreferences.setBoolean("prefs", "ReadReceiptsCheckBoxPref", true);
		ChatActivity chat = chatWithB();
		type(chat, R.id.text_send_chat, "Did you get it?");
		chat.findViewById(R.id.button_send).performClick();
		idle();
		// B fetches A's message before A syncs; the wait below needs the chat's read mark to reach
		// 1.
		sendAsOtherClient(B, PW, "O");
		UserActions.syncWithServer(context, false);
		ListView messages = (ListView) chat.findViewById(R.id.in);
		waitFor(() -> new ChatSessionsPeer(context).getMessageWasReaded(chatSessionOf("chat-ab")) == 1);
		// The last row is A's message; the first child of its layout_downloaded view opens the
		// receipts dialog.
		View sent = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
		((android.view.ViewGroup) sent.findViewById(R.id.layout_downloaded)).getChildAt(0).performClick();
		android.app.Dialog receipts = ShadowDialog.getLatestDialog();
		ListView members = receipts.findViewById(R.id.in);
		// Only B is listed, with its display name and a non-empty time.
		assertEquals(1, members.getAdapter().getCount());
		View member = members.getAdapter().getView(0, null, members);
		assertEquals(B + " name", text(member, R.id.name));
		assertFalse(text(member, R.id.time).isEmpty());
	}

	@Test
	public void typingOfBShowsInOpenChat() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup(); // connects A to the chat state
		ChatActivity chat = chatWithB();
		// Lines go to the chat-state server over a plain socket, which is closed when the block
		// ends.
		try (java.net.Socket state = new java.net.Socket("chatstate.messenger.example", 9050)) {
			// First a status line for B with its password; A's stored copy of B has to turn
			// online.
			state.getOutputStream().write((bUserId + "|ONLINE_STATUS|O|" + PW).getBytes());
			waitFor(() -> new ContactPeer(context).getContactByYID(B).getOnline());
			// Then a typing line for chat-ab, which the open chat screen must show in its status
			// text.
			state.getOutputStream().write((bUserId + "|chat-ab|T").getBytes());
			waitFor(() -> text(chat.getWindow().getDecorView(), R.id.online_status).contains(B + " name is typing"));
		}
	}

	@Test
	public void messageInNewSidFromSameFriendJoinsTheChatWithThem() throws Exception {
		chatWithB();
		// The same members under a new chat id.
		sendAsOtherClient(B, PW, "S", fl(0), ci("other-sid"), em(B), em(A), tt("Same chat"));
		UserActions.syncWithServer(context, false);
		// The message lands in chat-ab as its second, and no second session is made.
		waitFor(() -> messagesIn("chat-ab") == 2);
		assertEquals(1, new ChatSessionsPeer(context).getAllChatSessionsArray().size());
	}

	@Test
	public void messageInNewSidWithAnotherFriendKeepsOutOfTheChatWithOnlyOneOfThem() throws Exception {
		// A fourth user, made a friend both ways like B and C.
		register("dave", PW);
		addFriend("dave");
		sendAsOtherClient("dave", PW, "I", yc(A, A + " name"));
		sendAsOtherClient(B, PW, "S", fl(0), ci("chat-abc"), em(B), em(A), em(C), tt("Hi both"));
		UserActions.syncWithServer(context, false);
		// chat-abc has to be stored before the second message arrives.
		waitFor(() -> new ChatSessionsPeer(context).getChatByName("chat-abc") != null);

		sendAsOtherClient(B, PW, "S", fl(0), ci("chat-abd"), em(B), em(A), em("dave"), tt("Hi Dave"));
		UserActions.syncWithServer(context, false);
		// Two unread messages, one in each chat.
		waitFor(() -> new ChatSessionsPeer(context).getCountUnreadMessages() == 2);
		assertEquals(1, messagesIn("chat-abc"));
		// chat-abc keeps its one message and its two friends, so the message naming dave was kept
		// out of it.
		assertEquals(2, new ChatSessionsPeer(context).getFriendsOfChat(chatSessionOf("chat-abc")).size());
	}

	@Test
	public void sendAddsTheMembersTheServerNamesToTheChat() throws Exception {
		ChatActivity chat = chatWithB();
		// C writes into chat-ab naming only itself, and no sync runs before A sends.
		sendAsOtherClient(C, PW, "S", fl(0), ci("chat-ab"), em(C), tt("Carol joins"));
		type(chat, R.id.text_send_chat, "Who is here?");
		chat.findViewById(R.id.button_send).performClick();
		idle();
		java.util.List<Contact> members = new ChatSessionsPeer(context).getFriendsOfChat(chatSessionOf("chat-ab"));
		// After A's send, the chat holds two members.
		assertEquals(2, members.size());
	}

	// ------------------------------------------------------------------ helpers

	/** A's chat with B (B wrote first), opened in the chat screen. */
	private ChatActivity chatWithB() throws Exception {
		// B writes first so that the chat exists; open then waits until the sync has stored it.
		sendAsOtherClient(B, PW, "S", fl(0), ci("chat-ab"), em(B), em(A), tt("Hi Alice"));
		UserActions.syncWithServer(context, false);
		return open("chat-ab");
	}

	private ChatActivity open(String sid) throws Exception {
		// Waits for the session because the sync stores it in the background.
		waitFor(() -> new ChatSessionsPeer(context).getChatByName(sid) != null);
		return chatScreen(sid).get();
	}

	private int chatSessionOf(String sid) {
		// The session's database row id, which the message and member queries take.
		return new ChatSessionsPeer(context).getChatByName(sid).getId();
	}

	private int messagesIn(String sid) {
		return new ChatSessionsPeer(context).getMessagesOfChat(chatSessionOf(sid)).size();
	}

	/** Picks a friend in the autocomplete field as a tap on its suggestion does. */
	private static void pick(android.widget.MultiAutoCompleteTextView to, String name) {
		// Searches the suggestions by display name and calls the item-click listener with null
		// views and the index as position and id; the first match wins.
		android.widget.ListAdapter suggestions = to.getAdapter();
		for (int i = 0; i < suggestions.getCount(); i++) {
			if (name.equals(((MultiAutoCompleteItem) suggestions.getItem(i)).getName())) {
				to.getOnItemClickListener().onItemClick(null, null, i, i);
				return;
			}
		}
		// A name missing from the suggestions fails the test.
		throw new AssertionError(name + " is not offered");
	}

	private void addFriend(String yakId) throws Exception {
		// Stored locally first; its row id, as text, goes to the app's own add-friend call.
		long id = storeFriend(yakId, yakId + " name");
		UserActions.addFriend(yakId, yakId + " name", String.valueOf(id), context);
	}
}
