package com.lordetra.android.yakchat.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Resolves the app's folders under external storage. Each path is computed once and kept for the
 * process lifetime, so a changed preference takes effect only after restart.
 */
public class AppSettings {

	private static String OPT_YAKCHAT_PATH = "yakchat_path";
	private static String OPT_YAKCHAT_CACHE_PATH = "yakchat_cache_path";

	private static String OPT_YAKCHAT_PATH_DEF = "yakchat";
	private static String OPT_YAKCHAT_CACHE_PATH_DEF = "tmp";

	private static String OPT_CLEAR_CACHE_EVERY_SESSION = "clear_cache";

	private static File CACHE_FOLDER = null;

	private static File PERSISTENT_FOLDER = null;

	private static String PERSISTENT_FOLDER_PATH = null;

	/**
	 * Returns the root folder's path of the application.
	 * 
	 * <br />
	 * 
	 * <b>e.g.</b> /sdcard/yakchat <br />
	 * 
	 * @param context
	 *            the context.
	 * @return the root folder's path of the application.
	 */
	public static synchronized String getYakChatFolderPath(Context context) {
		// Example: with external storage at /sdcard and no stored "yakchat_path", this gives
		// /sdcard/yakchat.
		if (PERSISTENT_FOLDER_PATH == null) {
			File sdcard = Environment.getExternalStorageDirectory();
			PERSISTENT_FOLDER_PATH = sdcard.getAbsolutePath() + "/"
					+ yakSharedPreferences.getString("prefs", OPT_YAKCHAT_PATH, OPT_YAKCHAT_PATH_DEF);
		}
		return PERSISTENT_FOLDER_PATH;
	}

	/**
	 * Return the root folder of the application as a File.
	 * 
	 * @param context
	 *            the context.
	 * @return the root folder of the application as a File.
	 */
	public static synchronized File getTridingoFolder(Context context) {
		// Built from the cached path, so it always matches getYakChatFolderPath.
		if (PERSISTENT_FOLDER == null)
			PERSISTENT_FOLDER = new File(getYakChatFolderPath(context));
		return PERSISTENT_FOLDER;
	}

	/**
	 * Returns the folder of the cache.
	 * 
	 * @param context
	 *            the context.
	 * @return the folder of the cache.
	 */
	public static synchronized File getYakChatCacheFolder(Context context) {
		// Example: with the default cache name "tmp", this gives /sdcard/yakchat/tmp/.
		if (CACHE_FOLDER == null) {
			String cacheFolderName = yakSharedPreferences.getString("prefs", OPT_YAKCHAT_CACHE_PATH,
					OPT_YAKCHAT_CACHE_PATH_DEF);
			CACHE_FOLDER = new File(
					getYakChatFolderPath(context) + "/" + cacheFolderName + "/");
		}
		return CACHE_FOLDER;
	}

	/**
	 * Should the application delete the cache on startup. <br />
	 * <b>N.B.</b> By default, it is <i>false</i>.
	 * 
	 * @param context
	 *            the context.
	 * @return a boolean.
	 */
	public static boolean isCacheClearedEverySession(Context context) {
		// Read again on every call, unlike the cached folder paths.
		return yakSharedPreferences.getBoolean("prefs", OPT_CLEAR_CACHE_EVERY_SESSION, false);
	}
}
