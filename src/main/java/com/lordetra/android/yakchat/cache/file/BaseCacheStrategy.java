/*
 * Base class for file cache strategies. It stores cached files in the app cache folder, each named
 * by `FileCacheManager.getFileName` from its category and URI. Per-URI bookkeeping lives in the
 * `SharedPreferences` that a subclass picks per category through `getPreferences`, and
 * `initFilePref` writes the entry keyed by the URI. A second boolean key, the URI followed by
 * "presence", marks a file as permanently absent on the server. `registerNewFile` clears that
 * mark; `createPermanentlyAbsentFile` and `saveFileNotPresentOnServer` set it. Lookups return a
 * `FileResult` with a null file when the mark is set, and entries whose file has vanished from
 * storage are dropped.
 */
package com.lordetra.android.yakchat.cache.file;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordetra.android.yakchat.exception.SdCardNotMountedException;
import com.lordetra.android.yakchat.utils.AppSettings;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public abstract class BaseCacheStrategy implements CacheStrategy {

    @Override
    public File createFile(byte fileCategory, String uri, Context context) throws SdCardNotMountedException, IOException {
        // Fails before touching storage when no SD card is present.
        if(!ApplicationUtils.isSdcardPresent())
            throw new SdCardNotMountedException();
        File folder = AppSettings.getYakChatCacheFolder(context);
        if(!folder.exists()) {
            folder.mkdirs();
        }
        File f = new File(folder, FileCacheManager.getFileName(fileCategory, uri));

        // If the file already exists, `createNewFile` leaves it as it is and the existing file is
        // returned.
        f.createNewFile();
        return f;
    }
    
    @Override
	public final void createPermanentlyAbsentFile(byte fileCategory, String uri, Context context) {
        SharedPreferences prefs = getPreferences(fileCategory, context);
        String prefKey = getFilePrefKey(uri);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The absent flag and the file entry go through one editor, so a single commit saves both.
        prefsEditor.putBoolean(getFileNotPresentPrefKey(uri), true);
        initFilePref(prefKey, prefsEditor);
        prefsEditor.commit();
    }

    protected abstract void initFilePref(String prefKey, SharedPreferences.Editor editor);

    @Override
    public void registerNewFile(byte fileCategory, String uri, Context context) {
        SharedPreferences prefs = getPreferences(fileCategory, context);
        String prefKey = getFilePrefKey(uri);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        initFilePref(prefKey, prefsEditor);
        // Clears any earlier absent flag, so a file that has now arrived is no longer reported as
        // missing.
        prefsEditor.remove(getFileNotPresentPrefKey(uri));
        prefsEditor.commit();
    }

    protected void removeFilePref(SharedPreferences prefs, String uri) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The raw URI works as the key because `getFilePrefKey` returns the URI unchanged.
        prefsEditor.remove(uri);
        //remove file not present flag too
        prefsEditor.remove(getFileNotPresentPrefKey(uri));
        prefsEditor.commit();
    }

    private static final String PREF_KEY_FILE_NOT_PRESENT_ON_SERVER = "presence";

    private String getFileNotPresentPrefKey(String uri) {
        // For example, "img/a.png" gives "img/a.pngpresence"; `String.valueOf` turns a null URI
        // into "nullpresence".
        return new StringBuilder(String.valueOf(uri)).append(PREF_KEY_FILE_NOT_PRESENT_ON_SERVER).toString();
    }

    static final String getFilePrefKey(String uri) {
        return uri;
    }



    protected abstract SharedPreferences getPreferences(byte fileCategory, Context context);

    protected FileResult getCachedFile(SharedPreferences prefs, byte fileCategory, String uri, Context context) {

        // A marked URI yields a null file with the absent flag set. Otherwise the expected path is
        // returned without checking that the file exists.
        return checkPermanentlyAbsentFile(prefs, uri, context) ? new FileResult(null, true) : 
            new FileResult(new File(AppSettings.getYakChatCacheFolder(context), FileCacheManager.getFileName(fileCategory, uri)), false);

    }

    protected boolean checkPermanentlyAbsentFile(SharedPreferences prefs, String uri, Context context) {
        return prefs.getBoolean(getFileNotPresentPrefKey(uri), false);
    }

    protected boolean checkLocalFilePresenceAndRemovePhantomReference(SharedPreferences prefs, String uri, FileResult fileResult, File f) {
        boolean res = true;
        // Returns false only for an unmarked entry whose file is missing. In that case both its
        // preference entry and its flag are removed.
        if(!fileResult.isFilePermanentlyAbsent() && !f.exists()) {
            //file probably had been removed from the sdcard, that's why delete file entry
            removeFilePref(prefs, uri);
            res = false;
        }
        return res;
    }

    @Override
    public void saveFileNotPresentOnServer(byte fileCategory, String uri, Context context) {
        String prefKey = getFilePrefKey(uri);
        SharedPreferences prefs = getPreferences(fileCategory, context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(getFileNotPresentPrefKey(uri), true);
        initFilePref(prefKey, prefsEditor);
        prefsEditor.commit();
    }

    @Override
    public void removeCachedItem(byte fileCategory, String uri, Context context) {
        SharedPreferences prefs = getPreferences(fileCategory, context);
        FileResult fileResult = getCachedFile(prefs, fileCategory, uri, context);
        // Entries marked absent have no file, so deletion is skipped and only the preferences are
        // cleared.
        if(!fileResult.isFilePermanentlyAbsent()) {
            FileUtils.deleteFileQuietly(fileResult.getFile());
        }
        removeFilePref(getPreferences(fileCategory, context), uri);
    }
}
