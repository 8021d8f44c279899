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

import com.lordetra.android.yakchat.api.CI_Record;
import com.lordetra.android.yakchat.api.DE_Record;
import com.lordetra.android.yakchat.api.EM_Record;
import com.lordetra.android.yakchat.api.FL_Record;
import com.lordetra.android.yakchat.api.Record;
import com.lordetra.android.yakchat.api.TT_Record;
import com.lordetra.android.yakchat.api.Transaction;
import com.lordetra.android.yakchat.api.YA_Record;
import com.lordetra.android.yakchat.api.YC_Record;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Chats: the chats tab, the chat screen and the new-message screen, with A (the app's user) and
 * B, C (other clients of the replacement server) as friends.
 */
public class ChatsTest extends AppTestCase {

	private static final String A = "alice", B = "bob", C = "carol", PW = "secret";

	private Context context;
	private String bUserId;

	@Before
	public void friends() throws Exception {
		context = RuntimeEnvironment.getApplication();
		bUserId = register(B);
		register(C);
		login(A, PW);
		addFriend(B);
		addFriend(C);
		as(B, "I", yc(A));
		as(C, "I", yc(A));
	}

	@Test
	public void sendAndReceiveInChatOpenedFromChatsTab() throws Exception {
		as(B, "S", fl(0), ci("chat-ab"), em(B), em(A), tt("Hi Alice"));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ChatSessionsActivity chats = chatsTab(home);
		assertNotNull(chats);
		UserActions.syncWithServer(context, false);
		ListView list = chats.getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Hi Alice", text(row, R.id.textmessage));
		assertEquals("1", text(row, R.id.newmessages));

		shadowOf(list).performItemClick(0);
		ChatActivity chat = open(ChatActivity.class);
		type(chat, R.id.text_send_chat, "Hello Bob");
		chat.findViewById(R.id.button_send).performClick();
		idle();
		ListView messages = (ListView) chat.findViewById(R.id.in);
		View sent = messages.getAdapter().getView(1, null, messages);
		assertTrue(screenText(sent).contains("Hello Bob"));
		assertEquals(View.GONE, sent.findViewById(R.id.not_send).getVisibility());

		String got = as(B, "O");
		assertTrue(got, got.contains("chat-ab") && got.contains("Hello Bob"));

		as(B, "S", fl(0), ci("chat-ab"), em(B), em(A), tt("Fine, thanks"));
		UserActions.syncWithServer(context, false);
		waitFor(() -> screenText(chat.getWindow().getDecorView()).contains("Fine, thanks"));
	}

	@Test
	public void newMessageToTwoFriendsPickedWithAutocompleteMakesOneChat() throws Exception {
		Intent compose = new Intent(context, MessageActivity.class);
		compose.putExtra("contacts", new java.util.ArrayList<Integer>());
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, compose).setup().get();
		android.widget.MultiAutoCompleteTextView to = message.findViewById(R.id.contacts);
		pick(to, B + " name");
		pick(to, C + " name");
		type(message, R.id.text_send, "Hello both");
		message.findViewById(R.id.button_send).performClick();
		idle();

		java.util.ArrayList<ChatSession> chats = new ChatSessionsPeer(context).getAllChatSessionsArray();
		assertEquals(1, chats.size());
		assertEquals(2, chats.get(0).getParticipants().size());
		String sid = chats.get(0).getSId();
		for (String friend : new String[] {B, C}) {
			String got = as(friend, "O");
			assertTrue(got, got.contains(sid) && got.contains("Hello both"));
		}
		assertNotNull(open(ChatActivity.class));
	}

	@Test
	public void emptyTextIsNotSent() throws Exception {
		ChatActivity chat = chatWithB();
		int shown = ((ListView) chat.findViewById(R.id.in)).getAdapter().getCount();
		chat.findViewById(R.id.button_send).performClick();
		idle();
		assertEquals(shown, ((ListView) chat.findViewById(R.id.in)).getAdapter().getCount());
		assertEquals("MTP001*", as(B, "O"));
	}

	@Test
	public void longClickDeleteRemovesTheChatFromTheList() throws Exception {
		as(B, "S", fl(0), ci("chat-ab"), em(B), em(A), tt("Hi Alice"));
		UserActions.syncWithServer(context, false);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = chatsTab(home).getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void leftChatIsNotDeliveredUntilRejoinAll() throws Exception {
		as(B, "S", fl(0), ci("group-1"), em(B), em(A), em(C), tt("Hi all"));
		UserActions.syncWithServer(context, false);
		ChatActivity chat = open("group-1");
		shadowOf(chat).clickMenuItem(R.id.leave);
		idle();
		int shown = messagesIn("group-1");

		as(B, "S", fl(0), ci("group-1"), em(B), tt("Still there?"));
		UserActions.syncWithServer(context, false);
		idle();
		assertEquals(shown, messagesIn("group-1"));

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<SettingsActivity> page = Robolectric.buildActivity(SettingsActivity.class);
		shadowOf(page.get()).setParent(home);
		android.preference.Preference rejoin = page.setup().get().findPreference("RejoinAllGroupChatsPref");
		rejoin.getOnPreferenceClickListener().onPreferenceClick(rejoin);
		as(B, "S", fl(0), ci("group-1"), em(B), tt("Welcome back"));
		UserActions.syncWithServer(context, false);
		waitFor(() -> messagesIn("group-1") == shown + 1);
	}

	@Test
	public void receiptsDialogListsWhoGotTheMessage() throws Exception {
		yakSharedPreferences.setBoolean("prefs", "ReadReceiptsCheckBoxPref", true);
		ChatActivity chat = chatWithB();
		type(chat, R.id.text_send_chat, "Did you get it?");
		chat.findViewById(R.id.button_send).performClick();
		idle();
		as(B, "O");
		UserActions.syncWithServer(context, false);
		ListView messages = (ListView) chat.findViewById(R.id.in);
		waitFor(() -> new ChatSessionsPeer(context).getMessageWasReaded(chatSessionOf("chat-ab")) == 1);
		View sent = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
		((android.view.ViewGroup) sent.findViewById(R.id.layout_downloaded)).getChildAt(0).performClick();
		android.app.Dialog receipts = ShadowDialog.getLatestDialog();
		ListView members = receipts.findViewById(R.id.in);
		assertEquals(1, members.getAdapter().getCount());
		View member = members.getAdapter().getView(0, null, members);
		assertEquals(B + " name", text(member, R.id.name));
		assertFalse(text(member, R.id.time).isEmpty());
	}

	@Test
	public void typingOfBShowsInOpenChat() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup(); // connects A to the chat state
		ChatActivity chat = chatWithB();
		try (java.net.Socket state = new java.net.Socket("chatstate.messenger.example", 9050)) {
			state.getOutputStream().write((bUserId + "|ONLINE_STATUS|O|" + PW).getBytes());
			waitFor(() -> new ContactPeer(context).getContactByYID(B).getOnline());
			state.getOutputStream().write((bUserId + "|chat-ab|T").getBytes());
			waitFor(() -> text(chat.getWindow().getDecorView(), R.id.online_status).contains(B + " name is typing"));
		}
	}

	@Test
	public void messageInNewSidFromSameFriendJoinsTheChatWithThem() throws Exception {
		chatWithB();
		as(B, "S", fl(0), ci("other-sid"), em(B), em(A), tt("Same chat"));
		UserActions.syncWithServer(context, false);
		waitFor(() -> messagesIn("chat-ab") == 2);
		assertEquals(1, new ChatSessionsPeer(context).getAllChatSessionsArray().size());
	}

	@Test
	public void sendAddsTheMembersTheServerNamesToTheChat() throws Exception {
		ChatActivity chat = chatWithB();
		as(C, "S", fl(0), ci("chat-ab"), em(C), tt("Carol joins"));
		type(chat, R.id.text_send_chat, "Who is here?");
		chat.findViewById(R.id.button_send).performClick();
		idle();
		java.util.List<Contact> members = new ChatSessionsPeer(context).getFriendsOfChat(chatSessionOf("chat-ab"));
		assertEquals(2, members.size());
	}

	// ------------------------------------------------------------------ helpers

	/** A's chat with B (B wrote first), opened in the chat screen. */
	private ChatActivity chatWithB() throws Exception {
		as(B, "S", fl(0), ci("chat-ab"), em(B), em(A), tt("Hi Alice"));
		UserActions.syncWithServer(context, false);
		return open("chat-ab");
	}

	private ChatActivity open(String sid) throws Exception {
		waitFor(() -> new ChatSessionsPeer(context).getChatByName(sid) != null);
		Intent intent = new Intent(context, ChatActivity.class).putExtra("chatSID", sid);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private int chatSessionOf(String sid) {
		return new ChatSessionsPeer(context).getChatByName(sid).getId();
	}

	private int messagesIn(String sid) {
		return new ChatSessionsPeer(context).getMessagesOfChat(chatSessionOf(sid)).size();
	}

	/** Picks a friend in the autocomplete field as a tap on its suggestion does. */
	private static void pick(android.widget.MultiAutoCompleteTextView to, String name) {
		android.widget.ListAdapter suggestions = to.getAdapter();
		for (int i = 0; i < suggestions.getCount(); i++) {
			if (name.equals(((MultiAutoCompleteItem) suggestions.getItem(i)).getName())) {
				to.getOnItemClickListener().onItemClick(null, null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not offered");
	}

	/**
	 * The chats tab page in the home screen. Robolectric's TabHost keeps the tab specs without
	 * starting their activities, so the page is started here with the home screen as its parent.
	 */
	private static ChatSessionsActivity chatsTab(MainActivity home) {
		ActivityController<ChatSessionsActivity> page = Robolectric.buildActivity(ChatSessionsActivity.class);
		shadowOf(page.get()).setParent(home);
		return page.setup().get();
	}

	private static String text(View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}

	/** The activity the app started last of this class, created and resumed. */
	private static <T extends android.app.Activity> T open(Class<T> screen) {
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull(screen.getSimpleName() + " was started", started);
		} while (!screen.getName().equals(started.getComponent().getClassName()));
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private void addFriend(String yakId) throws Exception {
		Contact contact = new Contact();
		contact.setYid(yakId);
		contact.setName(yakId + " name");
		contact.setStatusActive();
		contact.setDeleted(0);
		long id = contact.insert(context);
		UserActions.addFriend(yakId, yakId + " name", String.valueOf(id), context);
	}

	/** Registers another client of the server; returns its user id. */
	private static String register(String yakId) throws Exception {
		String answer = as(yakId, "X", new DE_Record("Phone", "2.3", "480x800"));
		return answer.substring(4, 34).trim();
	}

	private static String as(String yakId, String transType, Record... records) throws Exception {
		YA_Record ya = new YA_Record(yakId, PW, "");
		ya.setRecFormat("D");
		ya.setTransType(transType);
		ya.setName(yakId + " name");
		Transaction tr = new Transaction();
		tr.addRecord(ya);
		for (Record r : records) {
			r.setRecFormat("D");
			tr.addRecord(r);
		}
		return sendAsOtherClient(tr);
	}

	private static YC_Record yc(String yakId) {
		YC_Record yc = new YC_Record(yakId, yakId + " name");
		yc.setStatus("S");
		yc.setBlocked("N");
		yc.setContactID("1");
		return yc;
	}

	private static FL_Record fl(int type) {
		FL_Record fl = new FL_Record(type);
		fl.setFlag2("N");
		return fl;
	}

	private static CI_Record ci(String sid) {
		CI_Record ci = new CI_Record();
		ci.setText(sid);
		return ci;
	}

	private static EM_Record em(String yakId) {
		return new EM_Record(yakId);
	}

	private static TT_Record tt(String text) {
		TT_Record tt = new TT_Record();
		tt.setText(text);
		return tt;
	}
}
