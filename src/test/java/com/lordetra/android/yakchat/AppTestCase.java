package com.lordetra.android.yakchat;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import chatserver.ChatServer;

import com.lordetra.android.yakactivity.globalActivityManager;
import com.lordetra.android.yakchat.api.CI_Record;
import com.lordetra.android.yakchat.api.DE_Record;
import com.lordetra.android.yakchat.api.EM_Record;
import com.lordetra.android.yakchat.api.FL_Record;
import com.lordetra.android.yakchat.api.RJ_Record;
import com.lordetra.android.yakchat.api.Record;
import com.lordetra.android.yakchat.api.TT_Record;
import com.lordetra.android.yakchat.api.Transaction;
import com.lordetra.android.yakchat.api.YA_Record;
import com.lordetra.android.yakchat.api.YC_Record;
import com.lordetra.android.yakchat.data.DataManager;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.db.DBHelper;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.view.ChatActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the replacement server, started in this JVM.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

	protected ChatServer server;
	/** The screens this test showed, the last shown first. */
	protected final List<ActivityController<?>> screensShown = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// The server is shared by all tests and holds the fixed ports; reset clears what earlier
		// tests left in it.
		server = ChatServer.startShared();
		server.reset();
		// Each test has a new application and database; the app keeps its helper in a static.
		Field instance = DBHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// This must run before anything in the test touches the database.
		instance.set(null, null);
		// The screen a previous test left on top listened on that test's application.
		Field visible = globalActivityManager.class.getDeclaredField("visibleActivity");
		visible.setAccessible(true);
		visible.set(null, null);
	}

	/**
	 * Leaves the screens this test showed, so that none of them stays registered as the one on
	 * top, and lets the app's background tasks finish in this test, not in the next one.
	 */
	@After
	public void finishBackgroundWork() throws Exception {
		// The list is newest first, so screens are paused in the reverse order they were shown.
		// Destroyed screens cannot be paused.
		for (ActivityController<?> screen : screensShown) {
			if (!screen.get().isDestroyed()) {
				screen.pause();
			}
		}
		CountDownLatch tasksDone = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this countdown runs only after every
		// AsyncTask queued before it. The wait is capped at 20 s and a timeout is not reported.
		AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
		tasksDone.await(20, TimeUnit.SECONDS);
		// This runs what those tasks posted back to the main thread.
		idle();
		// The thread is fetched before stopping so it can be joined. It is null when it was never
		// started, and the join is capped at 20 s.
		Thread chatState = globalActivityManager.getChatStateServer();
		globalActivityManager.stopChatStateServer();
		if (chatState != null) {
			chatState.join(20000);
		}
	}

	/**
	 * Logs in (or registers) through the app's own login path.
	 */
	protected static void login(String yakId, String password) throws Exception {
		AuthenticationUtils.performLogin(yakId, password, yakId + " name", yakId + "@example.org");
	}

	/**
	 * Sends one transaction to the server as another client of it would, and returns the answer.
	 */
	protected static String sendAsOtherClient(Transaction request) throws IOException {
		// There is one transaction per connection.
		try (Socket socket = new Socket("android.yakapp.com", 9040)) {
			socket.getOutputStream().write(request.toString().getBytes("UTF-8"));
			socket.getOutputStream().flush();
			// readAllBytes returns only when the server closes the connection, so the server must
			// close after answering or this call blocks.
			return new String(socket.getInputStream().readAllBytes(), "UTF-8");
		}
	}

	protected static void idle() {
		// This runs only the main-looper tasks that are already due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for work that background threads post.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 s. The condition is checked before the first idle, so a condition
		// that already holds returns at once, and exceptions from it propagate.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			// The pause gives background threads time to post their work.
			Thread.sleep(20);
		}
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The texts a person sees on the screen, one line each.
	 */
	protected static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		// An invisible view adds nothing, and neither do its children.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				// An empty field shows its hint, e.g. an empty EditText with hint "Search" gives
				// "Search\n".
				CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
				if (shown != null && shown.length() > 0) {
					out.append(shown).append('\n');
				}
			}
			// Children are walked depth-first, so lines follow the view tree's order.
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					out.append(screenText(group.getChildAt(i)));
				}
			}
		}
		return out.toString();
	}

	/** Notes a screen shown in this test, to be left at its end. */
	protected <A extends Activity> ActivityController<A> onScreen(ActivityController<A> screen) {
		// Each screen is added at the front, keeping the newest-first order that
		// finishBackgroundWork relies on.
		screensShown.add(0, screen);
		return screen;
	}

	/**
	 * The home screen's tab page with this label, built from the tab's intent with the home screen
	 * as its parent, as the tab host's LocalActivityManager would (Robolectric's TabHost keeps the
	 * tab specs without starting their pages).
	 */
	protected static <T extends Activity> ActivityController<T> tabPage(MainActivity home, Class<T> page, int label) {
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		// The tab is looked up by a tag equal to its label text.
		Intent content = shadowOf(shadowOf(tabs).getSpecByTag(home.getString(label))).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(page, content);
		// The parent is set before setup so the page's creation already sees the home screen.
		shadowOf(controller.get()).setParent(home);
		controller.setup();
		idle();
		return controller;
	}

	/** The launcher activity's intent, as the manifest names it. */
	protected static Intent launchIntent() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("the manifest names a launcher activity", launch);
		return launch;
	}

	/** The activity the app started last of this class (those started before it are skipped), created and resumed. */
	protected static <T extends Activity> T startedScreen(Class<T> screen) {
		Intent started;
		// Each call consumes one started intent. The assertion fails once the queue is empty with
		// no match.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull(screen.getSimpleName() + " was started", started);
		} while (!screen.getName().equals(started.getComponent().getClassName()));
		// The screen is not noted with onScreen, so it is not paused at the test's end.
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** The chat screen of the chat with this id, created and resumed. */
	protected static ActivityController<ChatActivity> chatScreen(String chatSid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chatSID", chatSid);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	/** A chat with this id and the friend as its one participant, made as the app makes it. */
	protected static void newChat(String chatSid, String friendYakId) {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<Contact> participants = new ArrayList<Contact>();
		participants.add(new ContactPeer(context).getContactByYID(friendYakId));
		DataManager dm = new DataManager(context);
		dm.createChatSID(chatSid);
		dm.setChatSIDParticipants(chatSid, participants);
	}

	/** A friend as the add-friend screen stores it; returns its row id. */
	protected static long storeFriend(String yakId, String name) {
		Contact contact = new Contact();
		contact.setYid(yakId);
		contact.setName(name);
		contact.setStatusActive();
		contact.setDeleted(0);
		// The row id returned here is what addFriend passes on to the server.
		return contact.insert(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the list shows this many rows. */
	protected static void waitForRows(ListView list, int count) throws Exception {
		// The adapter may still be null while the list loads.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	// ------------------------------------------------------------------ another client of the server

	/**
	 * Sends one transaction as another client of the user (YA of this type, then the records), and
	 * returns the answer.
	 */
	protected static String sendAsOtherClient(String yakId, String password, String transType, Record... records)
			throws IOException {
		return sendAsOtherClient(tr(ya(transType, yakId, password), records));
	}

	/** Registers another client of the server (X with DE and the records given); returns its user id. */
	protected static String register(String yakId, String password, Record... moreRecords) throws IOException {
		Record[] records = new Record[moreRecords.length + 1];
		// The DE record always comes first, followed by the caller's records.
		records[0] = new DE_Record("phone", "4", "480x800");
		System.arraycopy(moreRecords, 0, records, 1, moreRecords.length);
		String answer = sendAsOtherClient(yakId, password, "X", records);
		// The user id is the 30 characters at positions 4 to 33 of the answer, trimmed.
		assertTrue(answer, answer.startsWith("SJ"));
		return answer.substring(4, 34).trim();
	}

	/** The YA record that starts another client's transaction, under the name "yakId name". */
	protected static YA_Record ya(String transType, String yakId, String password) {
		YA_Record ya = new YA_Record(yakId, password, "other-device");
		ya.setRecFormat("D");
		ya.setTransType(transType);
		// This name matches the one login() uses for the same id.
		ya.setName(yakId + " name");
		return ya;
	}

	/** A transaction of these records, each in the "D" format. */
	protected static Transaction tr(Record first, Record... more) {
		Transaction tr = new Transaction();
		// Every record, the first included, is set to "D", overriding any format it had.
		first.setRecFormat("D");
		tr.addRecord(first);
		for (Record record : more) {
			record.setRecFormat("D");
			tr.addRecord(record);
		}
		return tr;
	}

	protected static FL_Record fl(int messageType) {
		FL_Record fl = new FL_Record(messageType);
		fl.setFlag2("N");
		return fl;
	}

	protected static CI_Record ci(String chatSid) {
		CI_Record ci = new CI_Record();
		ci.setText(chatSid);
		return ci;
	}

	protected static EM_Record em(String text) {
		return new EM_Record(text);
	}

	protected static TT_Record tt(String text) {
		TT_Record tt = new TT_Record();
		tt.setText(text);
		return tt;
	}

	protected static YC_Record yc(String yakId, String nick) {
		YC_Record yc = new YC_Record(yakId, nick);
		yc.setStatus("S");
		yc.setBlocked("N");
		yc.setContactID("1");
		return yc;
	}

	protected static RJ_Record rj(String kind, String text) {
		RJ_Record rj = new RJ_Record();
		rj.setRecTransType(kind);
		rj.setText(text);
		return rj;
	}

	// ------------------------------------------------------------------ media

	/** A small JPEG picture. */
	protected static byte[] jpeg() throws IOException {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		// A single pixel is set, so the picture is not one flat colour.
		image.setRGB(3, 3, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** This many random bytes, the same for the same count. */
	protected static byte[] bytes(int count) {
		byte[] b = new byte[count];
		// The count seeds the generator, so bytes(10) returns the same 10 bytes on every call.
		new Random(count).nextBytes(b);
		return b;
	}

	/** The body of the server's answer to a GET, or null when it is not 200. */
	protected static byte[] httpGet(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The error body is never read, and connection failures throw instead of returning null.
		return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
	}

	/**
	 * A content provider of the device that holds nothing; the fakes of the tests override what
	 * they answer.
	 */
	public abstract static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true marks the provider as started.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
