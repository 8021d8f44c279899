package com.lordetra.android.yakchat.cache.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lordetra.android.yakchat.exception.SdCardNotMountedException;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.FileUtils;
import com.lordetra.android.yakchat.utils.IOUtils;
import com.lordetra.android.yakchat.utils.Logger;
import com.lordetra.android.yakchat.utils.image.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static entry point that routes each file category to its CacheStrategy; every public method
 * looks the strategy up in CACHE_STRATEGY_MAP by category byte.
 */
public class FileCacheManager {

  /**
   * Keyed by FileCategory bytes. A category with no entry here, such as MESSAGE_LOCATION, gives a
   * null strategy and a NullPointerException in every lookup below.
   */
  static HashMap<Byte, CacheStrategy> CACHE_STRATEGY_MAP = new HashMap<Byte, CacheStrategy>();

  static {
    // Both thumbnail categories share this one instance, so they share one directory and one set
    // of limits.
    CacheStrategy thumbsCache = new BlockCacheStrategy("pthumbs",
        345600000L, 8L,
        64, 0L,
        2097152L, 64);
    CacheStrategy filesAudioCacheStrategy = new BlockCacheStrategy("audios",
        345600000L, 8L,
        64, 0L,
        2097152L, 64);
    CacheStrategy filesVideoCacheStrategy = new BlockCacheStrategy("videos",
        345600000L, 8L,
        64, 0L,
        2097152L, 64);
    CacheStrategy filesPhotoCacheStrategy = new BlockCacheStrategy("photos",
        345600000L, 8L,
        64, 0L,
        2097152L, 64);

    // Avatars get their own settings: a 604800000 ms (7 day) first value against 345600000 ms (4
    // days) for the others.
    CacheStrategy avatarCacheStrategy = new BlockCacheStrategy("avs",
        604800000L, 16L,
        32, -1L,
        2097152L, 64);

    // Map.put replaces the old value, so a category listed twice keeps only its last strategy.
    CACHE_STRATEGY_MAP.put(FileCategory.MESSAGE_LOCATION_THUMB, thumbsCache);
    CACHE_STRATEGY_MAP.put(FileCategory.MESSAGE_PHOTO_THUMB, thumbsCache);
    CACHE_STRATEGY_MAP.put(FileCategory.MESSAGE_AUDIO, filesAudioCacheStrategy);
    CACHE_STRATEGY_MAP.put(FileCategory.MESSAGE_PHOTO, filesPhotoCacheStrategy);
    CACHE_STRATEGY_MAP.put(FileCategory.MESSAGE_VIDEO, filesVideoCacheStrategy);
    CACHE_STRATEGY_MAP.put(FileCategory.USER_AVATAR, avatarCacheStrategy);
  }

  /**
   * Not meant to be instantiated; all members are static.
   */
  private FileCacheManager() {
  }


  /**
   * puts new file from the input stream to cache.
   * Returns resultFile or null if some error occurred
   *
   * @param sourceUrl    url
   * @param inputStream  inputStream
   * @param context      context
   * @param fileCategory type of data to cache see {@link FileCategory} for details
   * @return file
   * @throws com.lordetra.android.yakchat.exception.SdCardNotMountedException  e
   * @throws IOException e
   */
  public static File putFromStream(final byte fileCategory, final String sourceUrl, final InputStream inputStream, final Context context) throws SdCardNotMountedException, IOException {
    // Without external storage nothing is written and callers get null, the same result as a
    // failed write.
    if(!ApplicationUtils.isSdcardPresent()) {
      return null;
    }
    final CacheStrategy cacheStrategy = CACHE_STRATEGY_MAP.get(fileCategory);

    // Any older cached copy for this url is dropped before the new file is created, so a failed
    // write leaves no stale entry behind.
    cacheStrategy.removeCachedItem(fileCategory, sourceUrl, context);
    File file = cacheStrategy.createFile(fileCategory, sourceUrl, context);

    FileOutputStream output = null;
    try {
      output = new FileOutputStream(file);
      IOUtils.copy(inputStream, output);
      if (Log.isLoggable("file_cache", Log.VERBOSE)) {
        Log.v("file_cache", Logger.buildString(" ", "file_cache", "Save resource to cache. url:", sourceUrl));
      }
      // Closed explicitly so the file is complete before it is registered; the close in finally
      // then only covers the failure path.
      output.close();
      // Registration comes last, so only fully written files are recorded.
      cacheStrategy.registerNewFile(fileCategory, sourceUrl, context);
    } catch (Exception e) {
      Logger.e(e, "failed to put from stream");
      // A partly written file is deleted and null is returned instead of the exception being
      // rethrown.
      FileUtils.deleteFileQuietly(file);
      file = null;
    } finally {
      IOUtils.closeQuietly(output);
    }
    return file;
  }

  /**
   * puts new file from the bitmap to cache as JPEG.
   * Returns resultFile or null if some error occurred
   *
   * @param sourceUrl    url
   * @param bitmap       bitmap
   * @param context      context
   * @param fileCategory type of data to cache see {@link FileCategory} for details
   * @return file
   * @throws com.lordetra.android.yakchat.exception.SdCardNotMountedException  e
   * @throws IOException e
   */
  public static File putFromBitmap(final byte fileCategory, final String sourceUrl, final Bitmap bitmap, final Context context) throws SdCardNotMountedException, IOException {
    if(!ApplicationUtils.isSdcardPresent()) {
      return null;
    }
    final CacheStrategy cacheStrategy = CACHE_STRATEGY_MAP.get(fileCategory);

    cacheStrategy.removeCachedItem(fileCategory, sourceUrl, context);
    File file = cacheStrategy.createFile(fileCategory, sourceUrl, context);

    FileOutputStream output = null;
    try {
      if (Log.isLoggable("file_cache", Log.VERBOSE)) {
        Log.v("file_cache", Logger.buildString(" ", "file_cache", "Save resource to cache. url:", sourceUrl));
      }
      output = new FileOutputStream(file);
      // Written as JPEG at quality 70 whatever the source format was, so transparency is lost.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
      output.close();
      cacheStrategy.registerNewFile(fileCategory, sourceUrl, context);
    } catch (Exception e) {
      Logger.e(e, "failed to put from bitmap");
      FileUtils.deleteFileQuietly(file);
      file = null;
    } finally {
      IOUtils.closeQuietly(output);
    }
    return file;
  }

  /**
   * gets FileResult for image url.
   * returns null if no sd card is present
   *
   * @param imageUrl     url
   * @param context      context
   * @param fileCategory type of data to cache see {@link FileCategory} for details
   * @return file result
   */
  public static FileResult get(final byte fileCategory, final String imageUrl, final Context context) {
    long start = System.currentTimeMillis();
    // Stays null when there is no storage. Callers must tell that apart from a FileResult whose
    // file is null.
    FileResult result = null;
    if(ApplicationUtils.isSdcardPresent()) {
      result = CACHE_STRATEGY_MAP.get(fileCategory).get(fileCategory, imageUrl, context);
      if (Log.isLoggable("file_cache", Log.VERBOSE)) {
        Log.v("file_cache", Logger.buildString(" ", "FileCacheManager.GET operation takes", Long.valueOf(System.currentTimeMillis() - start)));
      }
    }
    return result;
  }

  /**
   * Cleans up every cache and the image temp files
   *
   * @param context  context
   * @param cleanMax if true - clear the whole image temp directory, else - only old image temp files
   */
  public static void clearCache(Context context, boolean cleanMax) {
    if(ApplicationUtils.isSdcardPresent()) {
      Set<Map.Entry<Byte, CacheStrategy>> entrySet = CACHE_STRATEGY_MAP.entrySet();
      for (Map.Entry<Byte, CacheStrategy> entry : entrySet) {
        entry.getValue().cleanupCache(context);
      }
      // cleanMax only decides how the image temp directory is handled; the category caches are
      // cleaned the same way either way.
      if (cleanMax) {
        ImageUtils.clearImageTempDirectory(context);
      } else {
        ImageUtils.clearOldImageTempFiles(context);
      }
    }
  }

  /**
   * saves information about file permanently absent on server.
   *
   * @param url          url of absent file
   * @param context      context
   * @param fileCategory type of data to cache see {@link FileCategory} for details
   */
  public static void saveFileAbsence(final byte fileCategory, final String url, final Context context) {
    if(ApplicationUtils.isSdcardPresent()) {
      CACHE_STRATEGY_MAP.get(fileCategory).saveFileNotPresentOnServer(fileCategory, url, context);
    }
  }

  /**
   * removes cached item for such media url
   *
   * @param fileCategory - FileCategory
   * @param context      - context
   * @param url          - media url which source we should remove
   */
  public static void removeCachedItem(final byte fileCategory, final Context context, final String url) {
    if(ApplicationUtils.isSdcardPresent()) {
      CACHE_STRATEGY_MAP.get(fileCategory).removeCachedItem(fileCategory, url, context);
    }
  }

  /**
   * removes all caches items
   *
   * @param context context
   */
  public static void resetCache(Context context) {
    // Unlike the other operations, this does not check whether the sdcard is present first.
    Set<Map.Entry<Byte, CacheStrategy>> entrySet = CACHE_STRATEGY_MAP.entrySet();
    for (Map.Entry<Byte, CacheStrategy> entry : entrySet) {
      entry.getValue().resetCache(context);
    }
  }

  /**
   * Puts the category number in front of the path, e.g. category 3 and "a.mp3" give "3_a.mp3", so
   * the same path in two categories does not clash.
   */
  public static final String getFileName(final byte fileCategory, final String filePath) {
    return fileCategory + "_" + filePath;
  }
}
