/*
 * Robolectric tests drive the media tab and the chat's capture screens (audio recorder, camcorder,
 * location map) against the test server that AppTestCase provides. setUp registers bob, logs in as
 * alice and syncs the friendship, so every test starts with a known friend on the server. Capture
 * tests share one path: pickAttach returns the intent the chat started for a result, the test
 * drives the capture screen, and deliver hands that screen's result back to the chat, which stores
 * and sends the media message. The other client then asks the server with "K", and the uploaded
 * bytes are compared through the media download endpoint. openChat sets chatController, which
 * deliver pauses and restarts, so openChat must run before deliver.
 */
package com.lordetra.android.yakchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.data.DataManager;
import com.lordetra.android.yakchat.media.AudioActivity;
import com.lordetra.android.yakchat.media.AudioItemActivity;
import com.lordetra.android.yakchat.media.CamcorderActivity;
import com.lordetra.android.yakchat.media.CamcorderPreview;
import com.lordetra.android.yakchat.media.GeoActivity;
import com.lordetra.android.yakchat.media.MapRouteOverlay;
import com.lordetra.android.yakchat.media.MediaFunctions;
import com.lordetra.android.yakchat.media.PhotoItemActivity;
import com.lordetra.android.yakchat.media.VideoItemActivity;
import com.lordetra.android.yakchat.utils.yakSharedPreferences;
import com.lordetra.android.yakchat.view.ChatActivity;
import com.lordetra.android.yakchat.view.MediaActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Media tab and capture (issue 9): the app plays alice, a friend of bob; bob is another client of
 * the replacement server. Robolectric's shadows stand in for the recorder, camera and location.
 */
public class MediaTabTest extends AppTestCase {

	/**
	 * Chat id used by openChat, deliver and the DataManager lookups; the received-media test also
	 * sends on it so bob's messages land in the same chat.
	 */
	private static final String SID = "20240101120000-9";

	private Context context;
	private ActivityController<ChatActivity> chatController;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Marks external storage as mounted so that file() can write under
		// Environment.getExternalStorageDirectory() and the media paths the app builds there are
		// usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// bob has to exist on the server before alice adds him, and the sync pushes the friendship
		// before any chat is opened.
		register("bob", "pw");
		login("alice", "pw");
		UserActions.addFriend("bob", "bob name", "", context);
		UserActions.syncWithServer(context, false);
	}

	@Test
	public void mediaTabListsPhotoAudioAndVideoOfTheChatsAndOpensEach() throws Exception {
		ChatActivity chat = openChat();
		// Each file has a different size so the round trips can't be mixed up, and the photo holds
		// real JPEG bytes because the photo screen decodes it into a BitmapDrawable.
		File photo = file("p1.jpg", jpeg()), audio = file("a1.3gp", bytes(3000)), video = file("v1.3gp", bytes(4000));
		// Stores a sent media message in the chat; the type numbers used here (5 with the jpg, 7
		// with the audio 3gp, 6 with the video 3gp) are the ones the capture tests later find in
		// the server reply as FLP5, FLP7 and FLP6.
		chat.mChatService.write(chat.chatSession, "p1", 5, photo.getPath(), "jpg", null);
		chat.mChatService.write(chat.chatSession, "a1", 7, audio.getPath(), "3gp", null);
		chat.mChatService.write(chat.chatSession, "v1", 6, video.getPath(), "3gp", null);

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The media tab is reached through the home screen's tab host by its label, not by
		// starting MediaActivity alone.
		MediaActivity media = tabPage(home, MediaActivity.class, R.string.btnMedia).get();
		ListView list = (ListView) media.findViewById(R.id.medialist);
		assertEquals(3, list.getAdapter().getCount());
		// One row per media message; a fresh row view begins with the sender and the direction of
		// the message.
		assertTrue(screenText(list.getAdapter().getView(0, null, list)).startsWith("alice\nsent\n"));

		// Rows come in the order the messages were written, so position 0 is the photo, 1 the
		// audio and 2 the video; open() also checks the started screen's class and the file path
		// it was given.
		PhotoItemActivity photoScreen = open(list, 0, PhotoItemActivity.class, photo);
		assertTrue(((ImageView) photoScreen.findViewById(R.id.media_photo_item)).getDrawable() instanceof BitmapDrawable);
		AudioItemActivity audioScreen = open(list, 1, AudioItemActivity.class, audio);
		assertEquals("Play", ((Button) audioScreen.findViewById(R.id.play_audio)).getText().toString());
		VideoItemActivity videoScreen = open(list, 2, VideoItemActivity.class, video);
		assertEquals(video.getPath(), shadowOf((VideoView) videoScreen.findViewById(R.id.video_view)).getVideoPath());
	}

	@Test
	public void receivedLocationRowOnARecycledRowShowsNothingOfThatRow() throws Exception {
		// Two messages from bob on the same chat: a photo named "bobphoto" and a location whose
		// text is name;latitude;longitude;flag.
		sendAsOtherClient("bob", "pw", "S", fl(5), ci(SID), em("bob"), em("alice"), tt("bobphoto"));
		sendAsOtherClient("bob", "pw", "S", fl(8), ci(SID), em("bob"), em("alice"), tt("bobmap;48.858000;02.294000;0"));
		UserActions.syncWithServer(context, false);
		// Set before the media tab is built, so the list reads it when it loads.
		yakSharedPreferences.setBoolean("prefs", "ReciveMediaChekBoxPref", true);
		MediaActivity media = tabPage(Robolectric.buildActivity(MainActivity.class).setup().get(), MediaActivity.class, R.string.btnMedia).get();
		ListView list = (ListView) media.findViewById(R.id.medialist);
		assertEquals(2, list.getAdapter().getCount());
		// The test does not rely on the order of the two rows: the location row is the one that
		// renders no text, so if row 0 is empty location is 0 and the photo row is 1, otherwise
		// the other way round.
		int location = screenText(list.getAdapter().getView(0, null, list)).isEmpty() ? 0 : 1;
		// 1 - location selects the photo row, inflated fresh, which must show the sender and
		// "received".
		View row = list.getAdapter().getView(1 - location, null, list);
		assertTrue(screenText(row).startsWith("bob\nreceived\n"));
		// The photo row is passed as convertView for the location row; since the location row must
		// render an empty text, none of the recycled photo row's text may survive.
		assertEquals("", screenText(list.getAdapter().getView(location, row, list)));
	}

	@Test
	public void forwardedPhotoReachesTheChosenFriend() throws Exception {
		byte[] jpeg = jpeg();
		File photo = file("fwd.jpg", jpeg);
		Intent open = new Intent(context, PhotoItemActivity.class).putExtra("bk_path_media_file", photo.getPath());
		PhotoItemActivity item = Robolectric.buildActivity(PhotoItemActivity.class, open).setup().get();
		// This menu item starts the compose screen with the photo attached; the next started
		// activity is that screen's intent.
		shadowOf(item).clickMenuItem(R.id.send_yak_contact);

		Intent compose = shadowOf(item).getNextStartedActivity();
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, compose).setup().get();
		assertEquals("Attached: fwd.jpg", text(message, R.id.attach_media_notification));
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) message.findViewById(R.id.contacts);
		// Typing "bo" and idling lets the autocomplete filter run on the looper; clicking position
		// 0 picks the only match, the friend.
		to.setText("bo");
		idle();
		to.getOnItemClickListener().onItemClick(null, null, 0, 0);
		message.findViewById(R.id.button_send).performClick();

		// The other client's reply must hold the photo type marker and the name without its
		// extension.
		String got = sendAsOtherClient("bob", "pw", "K");
		assertTrue(got, got.contains("FLP5"));
		assertTrue(got, got.contains("fwd"));
		// The bytes on the media server equal the local file, so the upload kept the photo
		// unchanged.
		assertArrayEquals(jpeg, httpGet("http://media.example:8080/photo-download.php?ref=fwd.jpg"));
	}

	@Test
	public void sharingAPhotoHandsItsFileToASendingApp() throws Exception {
		File photo = file("share.jpg", jpeg());
		Intent open = new Intent(context, PhotoItemActivity.class).putExtra("bk_path_media_file", photo.getPath());
		PhotoItemActivity item = Robolectric.buildActivity(PhotoItemActivity.class, open).setup().get();
		// The email item must build an ACTION_SEND intent whose EXTRA_STREAM is the file URI of
		// the same photo.
		shadowOf(item).clickMenuItem(R.id.send_email);
		Intent share = shadowOf(item).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void recordedAudioIsOfferedAndSentAsMediaMessage() throws Exception {
		ChatActivity chat = openChat();
		// The intent returned here is the one the chat started for a result; it is passed back
		// later so the result matches that request.
		Intent capture = pickAttach(chat, R.id.voice_clip);
		AudioActivity screen = Robolectric.buildActivity(AudioActivity.class, capture).setup().get();
		Button record = (Button) screen.findViewById(R.id.record_audio), attach = (Button) screen.findViewById(R.id.attach);
		record.performClick();
		// The recorder lives in a private field, so it is read by reflection and its state checked
		// through its shadow.
		MediaRecorder recorder = ReflectionHelpers.getField(screen, "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		// While recording, attach stays disabled; the second click on record stops the recording
		// and enables it.
		assertFalse(attach.isEnabled());
		record.performClick();
		byte[] clip = bytes(5000);
		// The shadow recorder writes nothing, so the test writes the clip bytes to the output path
		// the recorder was given.
		Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), clip); // what the microphone gave
		assertTrue(attach.isEnabled());
		attach.performClick();

		String name = deliver(chat, capture, screen);
		String got = sendAsOtherClient("bob", "pw", "K");
		assertTrue(got, got.contains("FLP7") && got.contains(name));
		// The upload is stored under the message name plus ".3gp".
		assertArrayEquals(clip, httpGet("http://media.example:8080/photo-download.php?ref=" + name + ".3gp"));
	}

	@Test
	public void playBeforeAnyRecordingLeavesRecordUsable() throws Exception {
		AudioActivity screen = Robolectric.buildActivity(AudioActivity.class).setup().get();
		// The device's player refuses the file that nothing has been recorded to yet.
		ShadowMediaPlayer.addException(DataSource.toDataSource(MediaFunctions.getAudioFile(context).toString()), new FileNotFoundException());
		Button play = (Button) screen.findViewById(R.id.play_audio);
		// After the player refuses the data source, the button text must be back at "Play" and
		// record must still be enabled.
		play.performClick();
		assertEquals("Play", play.getText().toString());
		assertTrue(screen.findViewById(R.id.record_audio).isEnabled());
	}

	@Test
	public void recordedVideoIsSentAsMediaMessage() throws Exception {
		ChatActivity chat = openChat();
		Intent capture = pickAttach(chat, R.id.take_video);
		CamcorderActivity screen = Robolectric.buildActivity(CamcorderActivity.class, capture).setup().get();
		screen.findViewById(R.id.img_start_recording).performClick();
		// The recorder belongs to the preview view, not to the activity.
		MediaRecorder recorder = ((CamcorderPreview) screen.findViewById(R.id.camcorder_preview)).getRecorder();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		// The stop control becomes visible only once recording has begun.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.img_stop_recording).getVisibility());
		byte[] clip = bytes(6000);
		Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), clip); // what the camera gave
		// The clip is written before stop, so the file is complete when the screen finishes with
		// its result.
		screen.findViewById(R.id.img_stop_recording).performClick();

		String name = deliver(chat, capture, screen);
		String got = sendAsOtherClient("bob", "pw", "K");
		assertTrue(got, got.contains("FLP6") && got.contains(name));
		assertArrayEquals(clip, httpGet("http://media.example:8080/photo-download.php?ref=" + name + ".3gp"));
	}

	@Test
	public void locationScreenShowsTheGivenPositionAndSendsIt() throws Exception {
		ChatActivity chat = openChat();
		Intent capture = pickAttach(chat, R.id.share_location);
		GeoActivity screen = Robolectric.buildActivity(GeoActivity.class, capture).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.858);
		here.setLongitude(2.294);
		here.setAccuracy(5);
		// simulateLocation reports the position to the listeners registered with the shadow
		// LocationManager; idle() runs what they post to the main looper.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		idle();
		MapView map = (MapView) screen.findViewById(R.id.mapview);
		// Map coordinates are degrees times 1,000,000: 48.858 gives 48858000 and 2.294 gives
		// 2294000.
		assertEquals(48858000, map.getMapCenter().getLatitudeE6());
		assertEquals(2294000, map.getMapCenter().getLongitudeE6());
		// Exactly one overlay, placed for the current position.
		assertEquals(1, map.getOverlays().size());
		screen.findViewById(R.id.button_take_location).performClick();

		String name = deliver(chat, capture, screen);
		String got = sendAsOtherClient("bob", "pw", "K");
		// The sent text is name;latitude;longitude;flag with six decimals and a two-digit
		// longitude, so 2.294 is sent as 02.294000.
		assertTrue(got, got.contains("FLP8") && got.contains(name + ";48.858000;02.294000;0"));
	}

	@Test
	public void locationScreenWithoutAFixShowsItsMessageAndSendsNothing() throws Exception {
		GeoActivity screen = Robolectric.buildActivity(GeoActivity.class).setup().get();
		// With no position known, a progress dialog shows this waiting message and pressing the
		// take-location button must leave the screen open.
		assertEquals("Please wait, finding your location",
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		screen.findViewById(R.id.button_take_location).performClick();
		assertFalse(screen.isFinishing());
	}

	@Test
	public void closedLocationScreenStopsAskingForLocation() throws Exception {
		// Runs the whole lifecycle to destroy; afterwards no location listener may remain
		// registered.
		Robolectric.buildActivity(GeoActivity.class).setup().pause().stop().destroy();
		assertTrue(shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void mediaTabFiltersByTypeAndSaysSoWhenATypeHasNone() throws Exception {
		ChatActivity chat = openChat();
		// One photo and one audio message, but no video, so the movie filter has nothing to list.
		chat.mChatService.write(chat.chatSession, "p2", 5, file("p2.jpg", jpeg()).getPath(), "jpg", null);
		chat.mChatService.write(chat.chatSession, "a2", 7, file("a2.3gp", bytes(3000)).getPath(), "3gp", null);
		MediaActivity media = tabPage(Robolectric.buildActivity(MainActivity.class).setup().get(), MediaActivity.class, R.string.btnMedia).get();
		ListView list = (ListView) media.findViewById(R.id.medialist);

		media.findViewById(R.id.audioMedia).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// After the audio filter the single row is the audio file, which file() wrote at the
		// external storage root.
		open(list, 0, AudioItemActivity.class, new File(Environment.getExternalStorageDirectory(), "a2.3gp"));
		media.findViewById(R.id.moviesMedia).performClick();
		// With no video messages the list loses its adapter instead of getting an empty one, and a
		// toast says so.
		assertNull(list.getAdapter());
		assertEquals("List is clear", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledRecordingSendsNothing() throws Exception {
		ChatActivity chat = openChat();
		Intent capture = pickAttach(chat, R.id.voice_clip);
		AudioActivity screen = Robolectric.buildActivity(AudioActivity.class, capture).setup().get();
		screen.findViewById(R.id.record_audio).performClick();
		screen.findViewById(R.id.cancel_audio).performClick();
		// Cancel must finish with RESULT_CANCELED; after the chat receives that result the chat
		// must hold no message at all.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		shadowOf(chat).receiveResult(capture, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(0, new DataManager(context).getChatByCID(SID).getMessagesInChat(context).size());
	}

	@Test
	public void leavingTheRecorderByBackReleasesIt() throws Exception {
		ActivityController<AudioActivity> screen = Robolectric.buildActivity(AudioActivity.class).setup();
		screen.get().findViewById(R.id.record_audio).performClick();
		// Back is pressed while recording, then the activity is torn down; the recorder must end
		// in the released state.
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		MediaRecorder recorder = ReflectionHelpers.getField(screen.get(), "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void receivedLocationShowsTheFriendAndTheRouteFromMyPosition() throws Exception {
		// The latitude in this message text uses a comma as its decimal mark; the map center
		// 50450000 shows it is read as 50.45.
		Intent intent = new Intent(context, GeoActivity.class).putExtra("bk_map_location",
				new ProtocolConstants.MessageTypeLocation("map;50,45;30.52;1"));
		GeoActivity screen = Robolectric.buildActivity(GeoActivity.class, intent).setup().get();
		MapView map = (MapView) screen.findViewById(R.id.mapview);
		assertEquals(50450000, map.getMapCenter().getLatitudeE6());
		// When showing a friend's location, the take-location button is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.button_take_location).getVisibility());

		screen.findViewById(R.id.you_loc).performClick(); // no fix yet: asks the location device
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(50.40);
		here.setLongitude(30.50);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		idle();
		// The map center moves to the own position, 50.40 giving 50400000.
		assertEquals(50400000, map.getMapCenter().getLatitudeE6());
		screen.findViewById(R.id.getroutebtn).performClick();
		// The route drawing adds overlays beyond the pins, so there are more than three and the
		// route overlay sits at index 1.
		assertTrue(map.getOverlays().size() > 3);
		assertTrue(map.getOverlays().get(1) instanceof MapRouteOverlay);
		GeoPoint routeEnd = ReflectionHelpers.getField(map.getOverlays().get(map.getOverlays().size() - 3), "b"); // last segment, under the two pins
		// The last route segment ends at the friend's latitude, 50.45 giving 50450000.
		assertEquals(50450000, routeEnd.getLatitudeE6());
		// Drawing the map with all its overlays onto an offscreen bitmap must not throw.
		map.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
	}

	// ---------------------------------------------------------------- helpers

	private <T extends Activity> T open(ListView list, int position, Class<T> screen, File expected) {
		// A fresh row view, its position and its adapter id are passed so the list's click
		// listener gets the same arguments as a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		// The started activity is read from the application's shadow because the list's click
		// starts it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(expected.getPath(), intent.getStringExtra("bk_path_media_file"));
		// The item screen is built from the exact intent the click produced.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private ChatActivity openChat() {
		// Creates the chat on SID with bob; the controller is kept so deliver can pause and
		// restart this screen.
		newChat(SID, "bob");
		chatController = chatScreen(SID);
		return chatController.get();
	}

	/** The chat's attach dialog: picks the action and returns the capture screen it starts. */
	private static Intent pickAttach(ChatActivity chat, int action) {
		chat.findViewById(R.id.button_attach).performClick();
		// The attach button opens a dialog; the chosen action is clicked inside the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	/**
	 * Hands the finished capture screen's result back to the chat, which sends it; returns the
	 * name the sent media goes by.
	 */
	private String deliver(ChatActivity chat, Intent capture, Activity screen) {
		// The capture screen must have finished itself with RESULT_OK before its result is passed
		// on.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The chat is stopped before the result arrives and restarted after, as when the capture
		// screen was on top of it; idle() then runs the sending work it posts.
		chatController.pause().stop();
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		chatController.restart().start().resume();
		idle();
		// The newest message by timestamp is the one just sent; its first ";" field is the media
		// name, so "name;48.858000;02.294000;0" gives "name".
		String body = new DataManager(context).getChatByCID(SID).getLastMessageInChat(context, "timestamp DESC").getText();
		return body.split(";")[0];
	}

	private static File file(String name, byte[] content) throws Exception {
		// Written at the external storage root, which setUp marked as mounted.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f;
	}
}
