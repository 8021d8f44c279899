package com.lordetra.android.yakchat.media;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where recorded media are kept: fixed files in the package-named folder on external storage
 * (beside GeoActivity's map.jpg), so the screen that started a recorder finds the file again.
 */
public final class MediaFunctions {

	private MediaFunctions() {
	}

	public static File getAudioFile(Context context) {
		return getMediaFile(context, "audio.3gp");
	}

	public static File getVideoFile(Context context) {
		return getMediaFile(context, "video.3gp");
	}

	/**
	 * The last segment of the path, with its extension: "/a/b/c.jpg" gives "c.jpg".
	 */
	public static String getFileWithoutPath(String path) {
		return new File(path).getName();
	}

	private static File getMediaFile(Context context, String name) {
		File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		if (!path.exists()) {
			path.mkdirs();
		}
		return new File(path, name);
	}
}
