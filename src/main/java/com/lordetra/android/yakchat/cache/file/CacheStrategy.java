/*
 * The operations a file cache offers for entries keyed by a category byte and a URL: creating
 * files, registering them after writing, recording URLs the server lacks, lookup, removal, cleanup
 * and reset. Implementations share LOG_TAG for their log output.
 */
package com.lordetra.android.yakchat.cache.file;

import android.content.Context;

import com.lordetra.android.yakchat.exception.SdCardNotMountedException;

import java.io.File;
import java.io.IOException;

public interface CacheStrategy {
	public static final String LOG_TAG = "file_cache";

	public File createFile(byte fileCategory, String url, Context context) throws SdCardNotMountedException, IOException;

	public void createPermanentlyAbsentFile(byte fileCategory, String url, Context context);

	public void registerNewFile(byte fileCategory, String url, Context context);

	public void saveFileNotPresentOnServer(byte fileCategory, String url, Context context);

	public FileResult get(byte fileCategory, String url, Context context);

	public void removeCachedItem(byte fileCategory, String url, Context context);

	public void cleanupCache(Context context);

	public void resetCache(final Context context);

}
