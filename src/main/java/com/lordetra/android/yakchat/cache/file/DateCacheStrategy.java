/*
 * A cache that records, for each cached URL, the time it was added in SharedPreferences, using one
 * preferences file per category. On lookup it returns a file only while that time is less than the
 * configured number of days old. An expired or zero-age entry has its file deleted and its
 * preference removed. Cleanup and reset do nothing, so expiry is applied only as entries are read.
 */
package com.lordetra.android.yakchat.cache.file;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordetra.android.yakchat.utils.FileUtils;

import java.io.File;

public class DateCacheStrategy extends BaseCacheStrategy {
	final String PREF_KEY = "cache_date_";

	// expiration time
	private final long expirationTime;

	public DateCacheStrategy(int maximumDays) {

		// The 24L keeps the product in long arithmetic; for example, 30 days gives 2,592,000,000
		// ms, which is larger than an int can hold.
		expirationTime = maximumDays * 24L * 60 * 60 * 1000; // in ms
	}

	@Override
	protected SharedPreferences getPreferences(byte fileCategory, Context context) {
		return getCachePreferences(context, PREF_KEY + fileCategory);
	}

	@Override
	protected void initFilePref(String fileCacheKey, SharedPreferences.Editor editor) {
		editor.putLong(fileCacheKey, System.currentTimeMillis());
	}

	@Override
	public void cleanupCache(Context context) {
		// nothing
	}

	@Override
	public void resetCache(Context context) {
		// ignore
	}

	@Override
	public FileResult get(byte fileCategory, String url, Context context) {
		SharedPreferences preferences = getPreferences(fileCategory, context);
		String key = getFilePrefKey(url);
		FileResult cachedFile = null;
		if (preferences.contains(key)) {
			cachedFile = getCachedFile(preferences, fileCategory, url, context);
			File file = cachedFile.getFile();

			if (checkLocalFilePresenceAndRemovePhantomReference(preferences, url, cachedFile, file)) {
				long fileTime = preferences.getLong(key, 0);
				long diff = System.currentTimeMillis() - fileTime;
				// A difference of zero or less, such as a stored time at or after the present
				// moment, is treated as expired together with anything at or past expirationTime.
				if (diff > 0 && diff < expirationTime) {
					return cachedFile;
				} else {
					FileUtils.deleteFileQuietly(file);
					removeFilePref(preferences, url);
				}
			}

			cachedFile = null;
		}
		return cachedFile;
	}

	/**
	 * Opens a private preferences file by name; each category gets its own, such as cache_date_3
	 * for category 3.
	 */
	public static SharedPreferences getCachePreferences(Context context, String cacheName) {
		return context.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
	}
}
