package com.lordetra.android.yakchat.media;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lordetra.android.yakchat.api.constants.ProtocolConstants;
import com.lordetra.android.yakchat.entity.ChatSession;
import com.lordetra.android.yakchat.service.YakChatService;
import com.lordetra.android.yakchat.utils.AuthenticationUtils;
import com.lordetra.android.yakchat.utils.Constants;
import com.lordetra.android.yakchat.utils.DigestUtil;

import java.io.File;

/**
 * Where recorded media are kept: fixed files in the package-named folder on external storage
 * (beside GeoActivity's map.jpg), so the screen that started a recorder finds the file again.
 */
public final class MediaFunctions {

	private MediaFunctions() {
	}

	/**
	 * Fixed names: each new recording overwrites the previous one unless sendCapturedMedia has
	 * renamed it.
	 */
	public static File getAudioFile(Context context) {
		return getMediaFile(context, "audio.3gp");
	}

	public static File getVideoFile(Context context) {
		return getMediaFile(context, "video.3gp");
	}

	/**
	 * Where the camera writes the photo taken from the chat's attach action.
	 */
	public static File getPhotoFile(Context context) {
		return getMediaFile(context, "photo.jpg");
	}

	/**
	 * Sends what a capture screen started from the chat's attach action left in its fixed file
	 * (requestCode one of Constants.TAKE_*_CODE, data its result): the file is renamed to
	 * "name.ext", with a new name, so the next capture does not overwrite it, and written to the
	 * chat as a media message (type 5 photo, 6 video, 7 audio, 8 location, whose text is
	 * "lat;lng;mapType").
	 */
	public static void sendCapturedMedia(Context context, YakChatService chatService, ChatSession chat,
			int requestCode, Intent data) {
		File captured;
		int type;
		String text = null;
		switch (requestCode) {
		case Constants.TAKE_PHOTO_CODE:
			captured = getPhotoFile(context);
			type = ProtocolConstants.MESSAGE_TYPE_PHOTO;
			break;
		case Constants.TAKE_VIDEO_CODE:
			captured = getVideoFile(context);
			type = ProtocolConstants.MESSAGE_TYPE_VIDEO;
			break;
		case Constants.TAKE_AUDIO_CODE:
			captured = getAudioFile(context);
			type = ProtocolConstants.MESSAGE_TYPE_AUDIO;
			break;
		case Constants.TAKE_MAP_CODE:
			captured = getMediaFile(context, "map.jpg");
			type = ProtocolConstants.MESSAGE_TYPE_LOCATION;
			// The intent is read only for a location. A missing extra appears as "null" in the
			// text.
			text = data.getStringExtra("dlat") + ";" + data.getStringExtra("dlng") + ";"
					+ data.getStringExtra("mapType");
			break;
		default:
			return;
		}
		// Extension of the fixed name: "photo.jpg" gives "jpg".
		String ext = captured.getName().substring(captured.getName().lastIndexOf('.') + 1);
		// The new name comes from the Yak ID plus the time in ms, so it differs from send to send.
		String name = DigestUtil.md5Hex(AuthenticationUtils.getAuthenticationContext().userYakId
				+ System.currentTimeMillis());
		File file = new File(captured.getParentFile(), name + "." + ext);
		// If the rename fails, nothing is sent and the file keeps its fixed name, to be
		// overwritten by the next capture.
		if (captured.renameTo(file)) {
			chatService.write(chat, name, type, file.getPath(), ext, text);
		}
	}

	/**
	 * The last segment of the path, with its extension: "/a/b/c.jpg" gives "c.jpg".
	 */
	public static String getFileWithoutPath(String path) {
		return new File(path).getName();
	}

	private static File getMediaFile(Context context, String name) {
		// The folder is named after the package on external storage and is created on first use.
		File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		if (!path.exists()) {
			path.mkdirs();
		}
		return new File(path, name);
	}
}
