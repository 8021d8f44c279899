package com.lordetra.android.yakchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lordetra.android.yakchat.api.CI_Record;
import com.lordetra.android.yakchat.api.DE_Record;
import com.lordetra.android.yakchat.api.EM_Record;
import com.lordetra.android.yakchat.api.FL_Record;
import com.lordetra.android.yakchat.api.Record;
import com.lordetra.android.yakchat.api.TT_Record;
import com.lordetra.android.yakchat.api.Transaction;
import com.lordetra.android.yakchat.api.YA_Record;
import com.lordetra.android.yakchat.data.DataManager;
import com.lordetra.android.yakchat.db.ContactPeer;
import com.lordetra.android.yakchat.db.DBHelper;
import com.lordetra.android.yakchat.db.MediaPeer;
import com.lordetra.android.yakchat.entity.Contact;
import com.lordetra.android.yakchat.cache.file.FileCacheManager;
import com.lordetra.android.yakchat.cache.file.FileCategory;
import com.lordetra.android.yakchat.media.AudioItemActivity;
import com.lordetra.android.yakchat.media.MediaFunctions;
import com.lordetra.android.yakchat.media.PhotoItemActivity;
import com.lordetra.android.yakchat.media.VideoItemActivity;
import com.lordetra.android.yakchat.ui.ImageDownloader;
import com.lordetra.android.yakchat.ui.MediaRequest;
import com.lordetra.android.yakchat.utils.DigestUtil;
import com.lordetra.android.yakchat.view.ChatSessionsActivity;
import com.lordetra.android.yakchat.view.ContactsActivity;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.view.ChatActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Media transfer and pictures (issue 8): A and B are friends; the app plays A, then B (a fresh
 * database and B's login, as on B's phone), or the other side is another client of the server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTransferTest extends AppTestCase {

	private static final String SID = "20240101120000-1";

	/**
	 * The device's media scanner, which the platform asks about the file a camera intent names: it
	 * leaves the file as it is.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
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

	private Context context;
	private ActivityController<ChatActivity> chatController;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		register("alice");
		register("bob");
	}

	@Test
	public void photoFromAttachIsUploadedAndBSeesItsThumbnailAndOpensIt() throws Exception {
		ChatActivity chat = openChat("alice", "bob");
		byte[] photo = jpeg();
		String path = attach(chat, R.id.use_camera, Constants.TAKE_PHOTO_CODE, photo);
		assertArrayEquals(photo, httpGet("http://media.example:8080/photo-download.php?ref=" + new File(path).getName()));

		ChatActivity bobChat = openChat("bob", "alice");
		ImageView thumb = (ImageView) row(bobChat, 0).findViewById(R.id.thumbnail);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);

		Intent open = opened(bobChat, 0, PhotoItemActivity.class);
		assertArrayEquals(photo, fileOf(open));
		PhotoItemActivity item = Robolectric.buildActivity(PhotoItemActivity.class, open).setup().get();
		assertTrue(((ImageView) item.findViewById(R.id.media_photo_item)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void audioAndVideoFromAttachReachB() throws Exception {
		ChatActivity chat = openChat("alice", "bob");
		byte[] audio = bytes(110000, 7), video = bytes(120000, 9);
		attach(chat, R.id.voice_clip, Constants.TAKE_AUDIO_CODE, audio);
		attach(chat, R.id.take_video, Constants.TAKE_VIDEO_CODE, video);

		ChatActivity bobChat = openChat("bob", "alice");
		assertArrayEquals(audio, fileOf(opened(bobChat, 0, AudioItemActivity.class)));
		assertArrayEquals(video, fileOf(opened(bobChat, 1, VideoItemActivity.class)));
		assertEquals(View.GONE, row(bobChat, 1).findViewById(R.id.not_receive).getVisibility());
	}

	@Test
	public void friendsAndChatsListsShowTheProfilePictureOrTheNoPictureImage() throws Exception {
		register("carol");
		httpPost("http://media.example:8080/profile-upload.php?email=bob&password=pw", jpeg());
		sendAsOtherClient(send("bob", "alice", 0, "hi from bob", "chat-bob"));
		sendAsOtherClient(send("carol", "alice", 0, "hi from carol", "chat-carol"));
		login("alice", "pw");
		UserActions.addFriend("bob", "bob name", "", context);
		UserActions.addFriend("carol", "carol name", "", context);
		UserActions.syncWithServer(context, false);

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertAvatars(tab(home, ChatSessionsActivity.class).getListView(), R.id.friendsicon);
		ContactsActivity friends = tab(home, ContactsActivity.class);
		assertAvatars((ListView) friends.findViewById(android.R.id.list), R.id.friendicon);
	}

	@Test
	public void mediaGoneFromTheServerShowsTheAppsMarksNotACrash() throws Exception {
		sendAsOtherClient(send("alice", "bob", 5, "gonephoto"));
		sendAsOtherClient(send("alice", "bob", 6, "gonevideo"));
		ChatActivity bobChat = openChat("bob", "alice");

		Intent open = opened(bobChat, 0, PhotoItemActivity.class);
		PhotoItemActivity item = Robolectric.buildActivity(PhotoItemActivity.class, open).setup().get();
		assertEquals(R.drawable.imagemissing, shadowOf(((ImageView) item.findViewById(R.id.media_photo_item)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row(bobChat, 1).findViewById(R.id.not_receive).getVisibility());
	}

	@Test
	public void aCachedPictureIsNotFetchedAgainAndIsKeptUnderTheDigestOfItsUrl() throws Exception {
		register("dora");
		httpPost("http://media.example:8080/profile-upload.php?email=dora&password=pw", jpeg());
		String url = "http://profiles.example/profile-download.php?email=dora";
		MediaRequest request = new MediaRequest(url, "", "pic", FileCategory.USER_AVATAR, true);
		assertNotNull(ImageDownloader.downloadBitmapOrLoadFromCache(request, context, false).bitmap);
		assertEquals(DigestUtil.md5Hex(url), FileCacheManager.get(FileCategory.USER_AVATAR, url, context).getFile().getName());

		server.reset(); // the picture is gone from the server now
		assertNotNull(ImageDownloader.downloadBitmapOrLoadFromCache(request, context, false).bitmap);
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * A tab page of the home screen. Robolectric's TabHost does not start the pages, so it is
	 * started here with the home screen as its parent.
	 */
	private static <T extends Activity> T tab(MainActivity home, Class<T> page) {
		ActivityController<T> controller = Robolectric.buildActivity(page);
		shadowOf(controller.get()).setParent(home);
		return controller.setup().get();
	}

	private void newChat(String sid, String friend) {
		DataManager dm = new DataManager(context);
		ArrayList<Contact> participants = new ArrayList<Contact>();
		participants.add(new ContactPeer(context).getContactByYID(friend));
		dm.createChatSID(sid);
		dm.setChatSIDParticipants(sid, participants);
	}

	/** Row 0 is bob (picture on the server), row 1 carol (none). */
	private void assertAvatars(ListView list, int avatarId) throws Exception {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		ImageView bob = null, carol = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = screenText(row);
			if (text.contains("bob"))
				bob = (ImageView) row.findViewById(avatarId);
			if (text.contains("carol"))
				carol = (ImageView) row.findViewById(avatarId);
		}
		ImageView bobAvatar = bob;
		waitFor(() -> bobAvatar.getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.icon_contact_small, shadowOf(carol.getDrawable()).getCreatedFromResId());
	}

	/** Taps the media of the row and returns the intent of the item screen it starts. */
	private static Intent opened(Activity chat, int position, Class<?> screen) {
		row(chat, position).findViewById(R.id.thumbnail).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(screen.getName(), open.getComponent().getClassName());
		return open;
	}

	private static byte[] fileOf(Intent open) throws Exception {
		return Files.readAllBytes(new File(open.getStringExtra("bk_path_media_file")).toPath());
	}

	/** S as the sender's own phone sends a media message: its name is the text. */
	private static Transaction send(String from, String to, int type, String name) {
		return send(from, to, type, name, SID);
	}

	private static Transaction send(String from, String to, int type, String name, String sid) {
		FL_Record fl = new FL_Record(type);
		fl.setFlag2("N");
		fl.setRecFormat("D");
		CI_Record ci = new CI_Record();
		ci.setRecFormat("D");
		ci.setText(sid);
		TT_Record tt = new TT_Record();
		tt.setRecFormat("D");
		tt.setText(name);
		return tr(ya("S", from), fl, ci, em(from), em(to), tt);
	}

	private static EM_Record em(String text) {
		EM_Record em = new EM_Record();
		em.setRecFormat("D");
		em.setText(text);
		return em;
	}

	/**
	 * The app as user me (a new phone: empty database), friends with the other user, synced, and
	 * the chat of the two open.
	 */
	private ChatActivity openChat(String me, String friend) throws Exception {
		DBHelper.getInstance(context).close();
		Field instance = DBHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		context.deleteDatabase("yakchat-db");
		login(me, "pw");
		UserActions.addFriend(friend, friend + " name", "", context);
		UserActions.syncWithServer(context, false);
		if (new DataManager(context).getChatByCID(SID) == null)
			newChat(SID, friend);
		Intent intent = new Intent(context, ChatActivity.class).putExtra("chatSID", SID);
		chatController = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		return chatController.get();
	}

	/**
	 * Picks the attach action, lets the started capture screen leave the bytes in its file and
	 * hands its result back; returns the path of the media the chat holds now.
	 */
	private String attach(ChatActivity chat, int action, int requestCode, byte[] bytes) throws Exception {
		chat.findViewById(R.id.button_attach).performClick();
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
		Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
		chatController.pause().stop();
		File file = requestCode == Constants.TAKE_PHOTO_CODE
				? new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: requestCode == Constants.TAKE_AUDIO_CODE ? MediaFunctions.getAudioFile(context)
				: MediaFunctions.getVideoFile(context);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent());
		chatController.restart().start().resume();
		idle();
		ListView list = (ListView) chat.findViewById(R.id.in);
		int last = list.getAdapter().getCount() - 1;
		return new MediaPeer(context).getMediaByMessageId((int) list.getAdapter().getItemId(last)).getFile();
	}

	private static View row(Activity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.in);
		return list.getAdapter().getView(position, null, list);
	}

	private static void register(String yakId) throws Exception {
		sendAsOtherClient(tr(ya("X", yakId), new DE_Record("phone", "4", "480x800")));
	}

	private static YA_Record ya(String type, String yakId) {
		YA_Record ya = new YA_Record(yakId, "pw", "dev-" + yakId);
		ya.setRecFormat("D");
		ya.setTransType(type);
		ya.setName(yakId + " name");
		return ya;
	}

	private static Transaction tr(Record... records) {
		Transaction t = new Transaction();
		for (Record r : records)
			t.addRecord(r);
		return t;
	}

	private static byte[] jpeg() throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(3, 3, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		new java.util.Random(seed).nextBytes(b);
		return b;
	}

	private static void httpPost(String url, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		assertEquals(200, c.getResponseCode());
	}

	private static byte[] httpGet(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
	}
}
