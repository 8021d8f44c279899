/*
 * Robolectric tests cover media upload and download between two accounts, profile pictures in the
 * lists, and the picture file cache. openChat plays a new phone by closing and clearing the
 * DBHelper singleton and deleting the database before logging in, so one test can act as the
 * sender and then as the receiver. attach drives the attach dialog, writes the given bytes at the
 * path the capture screen would use and returns RESULT_OK to the chat, which uploads them; the
 * receiving side then checks thumbnails, item screens and the marks for media the server lacks.
 * setUp registers MediaScanner as the MediaStore provider before any screen starts. The cache
 * tests call ImageDownloader and FileCacheManager directly, without a screen.
 */
package com.lordetra.android.yakchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lordetra.android.yakchat.api.Transaction;
import com.lordetra.android.yakchat.data.DataManager;
import com.lordetra.android.yakchat.db.DBHelper;
import com.lordetra.android.yakchat.db.MediaPeer;
import com.lordetra.android.yakchat.cache.file.FileCacheManager;
import com.lordetra.android.yakchat.cache.file.FileCategory;
import com.lordetra.android.yakchat.media.AudioItemActivity;
import com.lordetra.android.yakchat.media.MediaFunctions;
import com.lordetra.android.yakchat.media.PhotoItemActivity;
import com.lordetra.android.yakchat.media.VideoItemActivity;
import com.lordetra.android.yakchat.ui.ImageDownloader;
import com.lordetra.android.yakchat.ui.MediaRequest;
import com.lordetra.android.yakchat.utils.AppSettings;
import com.lordetra.android.yakchat.utils.DigestUtil;
import com.lordetra.android.yakchat.view.ChatSessionsActivity;
import com.lordetra.android.yakchat.view.ContactsActivity;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.view.ChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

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

	/**
	 * Chat id used by send and openChat; all media messages in these tests go to this chat unless
	 * another id is given.
	 */
	private static final String SID = "20240101120000-1";

	/**
	 * The device's media scanner, which the platform asks about the file a camera intent names: it
	 * leaves the file as it is.
	 */
	public static class MediaScanner extends DeviceProvider {
		/**
		 * Answers with the file URI of the path it is given as EXTRA_STREAM, so the file itself is
		 * left as it is.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	private Context context;
	private ActivityController<ChatActivity> chatController;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Registered under the MediaStore authority before any activity starts, so queries on that
		// authority reach MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both accounts exist on the server; no one is logged in until openChat.
		register("alice", "pw");
		register("bob", "pw");
	}

	@Test
	public void photoFromAttachIsUploadedAndBSeesItsThumbnailAndOpensIt() throws Exception {
		ChatActivity chat = openChat("alice", "bob");
		byte[] photo = jpeg();
		// attach returns the path the chat stored; the server keeps the upload under that file's
		// name.
		String path = attach(chat, R.id.use_camera, Constants.TAKE_PHOTO_CODE, photo);
		assertArrayEquals(photo, httpGet("http://media.example:8080/photo-download.php?ref=" + new File(path).getName()));

		// The second openChat wipes the database and logs in as bob, whose sync pulls alice's
		// message.
		ChatActivity bobChat = openChat("bob", "alice");
		ImageView thumb = (ImageView) row(bobChat, 0).findViewById(R.id.thumbnail);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		// The thumbnail loads in the background, so waitFor polls until it holds a decoded bitmap.
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);

		Intent open = opened(bobChat, 0, PhotoItemActivity.class);
		assertArrayEquals(photo, fileOf(open));
		PhotoItemActivity item = Robolectric.buildActivity(PhotoItemActivity.class, open).setup().get();
		assertTrue(((ImageView) item.findViewById(R.id.media_photo_item)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void audioAndVideoFromAttachReachB() throws Exception {
		ChatActivity chat = openChat("alice", "bob");
		// Different sizes, 110000 and 120000 bytes, so a swapped audio and video would fail the
		// comparisons.
		byte[] audio = bytes(110000), video = bytes(120000);
		attach(chat, R.id.voice_clip, Constants.TAKE_AUDIO_CODE, audio);
		// Rows follow the send order: audio is row 0 and video row 1.
		attach(chat, R.id.take_video, Constants.TAKE_VIDEO_CODE, video);

		ChatActivity bobChat = openChat("bob", "alice");
		assertArrayEquals(audio, fileOf(opened(bobChat, 0, AudioItemActivity.class)));
		assertArrayEquals(video, fileOf(opened(bobChat, 1, VideoItemActivity.class)));
		// With the video received, the row hides its not-received mark.
		assertEquals(View.GONE, row(bobChat, 1).findViewById(R.id.not_receive).getVisibility());
	}

	@Test
	public void friendsAndChatsListsShowTheProfilePictureOrTheNoPictureImage() throws Exception {
		register("carol", "pw");
		// Only bob uploads a profile picture; carol gets none.
		httpPost("http://media.example:8080/profile-upload.php?email=bob&password=pw", jpeg());
		// A message from each on its own chat id gives alice two chats, one per friend.
		sendAsOtherClient(send("bob", "alice", 0, "hi from bob", "chat-bob"));
		sendAsOtherClient(send("carol", "alice", 0, "hi from carol", "chat-carol"));
		login("alice", "pw");
		UserActions.addFriend("bob", "bob name", "", context);
		UserActions.addFriend("carol", "carol name", "", context);
		UserActions.syncWithServer(context, false);

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The same check runs on the chats list and the friends list, which use different image
		// view ids.
		assertAvatars(tabPage(home, ChatSessionsActivity.class, R.string.btnChat).get().getListView(), R.id.friendsicon);
		ContactsActivity friends = tabPage(home, ContactsActivity.class, R.string.btnFriends).get();
		assertAvatars((ListView) friends.findViewById(android.R.id.list), R.id.friendicon);
	}

	@Test
	public void mediaGoneFromTheServerShowsTheAppsMarksNotACrash() throws Exception {
		// Sent as the other client with no upload, so the server has no media under these names.
		sendAsOtherClient(send("alice", "bob", 5, "gonephoto"));
		sendAsOtherClient(send("alice", "bob", 6, "gonevideo"));
		ChatActivity bobChat = openChat("bob", "alice");

		Intent open = opened(bobChat, 0, PhotoItemActivity.class);
		PhotoItemActivity item = Robolectric.buildActivity(PhotoItemActivity.class, open).setup().get();
		// The item screen shows the image built from the imagemissing resource instead of
		// crashing.
		assertEquals(R.drawable.imagemissing, shadowOf(((ImageView) item.findViewById(R.id.media_photo_item)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row(bobChat, 1).findViewById(R.id.not_receive).getVisibility());
	}

	@Test
	public void mediaGoneFromTheServerIsNotSavedAsItsFileNorOnRedownload() throws Exception {
		sendAsOtherClient(send("alice", "bob", 6, "gonevideo"));
		ChatActivity bobChat = openChat("bob", "alice");
		// The adapter's item id of row 0 is the message id MediaPeer looks media up by.
		int messageId = (int) ((ListView) bobChat.findViewById(R.id.in)).getAdapter().getItemId(0);
		File saved = new File(Environment.getExternalStorageDirectory(), "download/yakchat/gonevideo.3gp");
		// The media record keeps an empty file path and nothing is written at the download path.
		assertEquals("", new MediaPeer(context).getMediaByMessageId(messageId).getFile());
		assertFalse(saved.exists());

		row(bobChat, 0).findViewById(R.id.not_receive).performClick(); // downloads it again
		// Downloading again still stores no path and no file.
		assertEquals("", new MediaPeer(context).getMediaByMessageId(messageId).getFile());
		assertFalse(saved.exists());
	}

	@Test
	public void threePhotosSentWhileAwayAllShowInTheChat() throws Exception {
		// All three are sent before bob's phone syncs; each must become its own row.
		for (String photo : new String[] {"photo1", "photo2", "photo3"})
			sendAsOtherClient(send("alice", "bob", 5, photo));
		ChatActivity bobChat = openChat("bob", "alice");
		assertEquals(3, ((ListView) bobChat.findViewById(R.id.in)).getAdapter().getCount());
	}

	@Test
	public void aCachedPictureIsNotFetchedAgainAndIsKeptUnderTheDigestOfItsUrl() throws Exception {
		register("dora", "pw");
		httpPost("http://media.example:8080/profile-upload.php?email=dora&password=pw", jpeg());
		String url = "http://profiles.example/profile-download.php?email=dora";
		MediaRequest request = new MediaRequest(url, "", "pic", FileCategory.USER_AVATAR, true);
		// The first call downloads and caches the picture; the cache file is named by the md5 hex
		// of the URL.
		assertNotNull(ImageDownloader.downloadBitmapOrLoadFromCache(request, context, false).bitmap);
		assertEquals(DigestUtil.md5Hex(url), FileCacheManager.get(FileCategory.USER_AVATAR, url, context).getFile().getName());

		server.reset(); // the picture is gone from the server now
		// The second call must be served from the cache, since the server no longer has the
		// picture.
		assertNotNull(ImageDownloader.downloadBitmapOrLoadFromCache(request, context, false).bitmap);
	}

	@Test
	public void aFullPictureCacheDropsItsOlderPicturesAndKeepsTheNewer() throws Exception {
		// The pictures cache as an earlier run left it: over its 2 MB, most of it in the older block.
		File avs = new File(AppSettings.getYakChatCacheFolder(context), "avs");
		long now = System.currentTimeMillis();
		// Block folders are named by their creation time in milliseconds: the older one two hours
		// back (7200000 ms), the newer one hour back (3600000 ms).
		File older = new File(avs, String.valueOf(now - 7200000)), newer = new File(avs, String.valueOf(now - 3600000));
		older.mkdirs();
		newer.mkdirs();
		// 1900000 plus 200000 bytes is 2100000, over the limit the existing comment gives, with
		// nearly all of it in the older block.
		Files.write(new File(older, "a").toPath(), bytes(1900000));
		Files.write(new File(newer, "b").toPath(), bytes(200000));
		String url = "http://profiles.example/profile-download.php?email=dora";
		// dora's picture is placed only in the newer block under the md5 name of its URL, so this
		// test can get it back only from the cache.
		Files.write(new File(newer, DigestUtil.md5Hex(url)).toPath(), jpeg());
		// resetCache makes FileCacheManager read the cache folder again.
		FileCacheManager.resetCache(context); // the app starts again

		// carol has no picture: the app notes that in the cache, which is cleaned up first
		MediaRequest carol = new MediaRequest("http://profiles.example/profile-download.php?email=carol", "", "pic", FileCategory.USER_AVATAR, true);
		// carol's request must come back empty.
		assertTrue(ImageDownloader.downloadBitmapOrLoadFromCache(carol, context, false).isEmpty());
		MediaRequest dora = new MediaRequest(url, "", "pic", FileCategory.USER_AVATAR, true);
		// dora's picture is still found, so the newer block was kept.
		assertNotNull(ImageDownloader.downloadBitmapOrLoadFromCache(dora, context, false).bitmap);
	}

	// ---------------------------------------------------------------- helpers

	/** Row 0 is bob (picture on the server), row 1 carol (none). */
	private void assertAvatars(ListView list, int avatarId) throws Exception {
		// Waits until the list has both rows before reading them.
		waitForRows(list, 2);
		ImageView bob = null, carol = null;
		// Row order is not assumed; each avatar is found by the name its row shows.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = screenText(row);
			if (text.contains("bob"))
				bob = (ImageView) row.findViewById(avatarId);
			if (text.contains("carol"))
				carol = (ImageView) row.findViewById(avatarId);
		}
		// A local copy that the lambda can capture.
		ImageView bobAvatar = bob;
		waitFor(() -> bobAvatar.getDrawable() instanceof BitmapDrawable);
		// carol's avatar is the drawable from the icon_contact_small resource.
		assertEquals(R.drawable.icon_contact_small, shadowOf(carol.getDrawable()).getCreatedFromResId());
	}

	/** Taps the media of the row and returns the intent of the item screen it starts. */
	private static Intent opened(Activity chat, int position, Class<?> screen) {
		// Taps the row's media, which starts the item screen; the next started activity is that
		// screen's intent.
		row(chat, position).findViewById(R.id.thumbnail).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(screen.getName(), open.getComponent().getClassName());
		return open;
	}

	private static byte[] fileOf(Intent open) throws Exception {
		// Reads the whole file named by the intent's media path extra.
		return Files.readAllBytes(new File(open.getStringExtra("bk_path_media_file")).toPath());
	}

	/** S as the sender's own phone sends a media message: its name is the text. */
	private static Transaction send(String from, String to, int type, String name) {
		return send(from, to, type, name, SID);
	}

	private static Transaction send(String from, String to, int type, String name, String sid) {
		// Every account here is registered with the password "pw", so the sender signs in with it.
		return tr(ya("S", from, "pw"), fl(type), ci(sid), em(from), em(to), tt(name));
	}

	/**
	 * The app as user me (a new phone: empty database), friends with the other user, synced, and
	 * the chat of the two open.
	 */
	private ChatActivity openChat(String me, String friend) throws Exception {
		// Closing the helper, clearing its static instance by reflection and then deleting the
		// database makes the next getInstance open a new, empty database; without the reset the
		// old helper would stay in use.
		DBHelper.getInstance(context).close();
		Field instance = DBHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		context.deleteDatabase("yakchat-db");
		login(me, "pw");
		UserActions.addFriend(friend, friend + " name", "", context);
		UserActions.syncWithServer(context, false);
		// The sync may already have brought this chat down; it is created only when missing, so no
		// second chat with the same id appears.
		if (new DataManager(context).getChatByCID(SID) == null)
			newChat(SID, friend);
		// The controller is kept so attach can pause and restart this chat screen.
		chatController = chatScreen(SID);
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
		// The chat is stopped while the capture screen would be on top, and restarted after the
		// result.
		chatController.pause().stop();
		// A photo goes to the file URI the chat gave as EXTRA_OUTPUT; audio and video go to the
		// fixed files MediaFunctions returns.
		File file = requestCode == Constants.TAKE_PHOTO_CODE
				? new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: requestCode == Constants.TAKE_AUDIO_CODE ? MediaFunctions.getAudioFile(context)
				: MediaFunctions.getVideoFile(context);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		// The result intent carries nothing, so the chat has to find the media at the paths above.
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new Intent());
		chatController.restart().start().resume();
		idle();
		ListView list = (ListView) chat.findViewById(R.id.in);
		// The newest message is the last row, and its item id is the message id for MediaPeer.
		int last = list.getAdapter().getCount() - 1;
		return new MediaPeer(context).getMediaByMessageId((int) list.getAdapter().getItemId(last)).getFile();
	}

	private static View row(Activity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.in);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Sends the bytes as the raw request body; the server must answer 200.
	 */
	private static void httpPost(String url, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		assertEquals(200, c.getResponseCode());
	}
}
