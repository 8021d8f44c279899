package com.lordetra.android.yakchat.cache.file;

import java.io.File;

/**
 * File result returned by FileCacheManager
 */
public class FileResult {

    /**
     * Null when nothing is cached for the url.
     */
    private final File file;
    /**
     * Set when the url was recorded as missing on the server, so the caller can skip downloading
     * it again.
     */
    private final boolean isFilePermanentlyAbsent;

    /**
     * The file and the absence flag are separate, so a result may hold no file and still not be
     * flagged absent.
     */
    public FileResult(File file, boolean isFilePermanentlyAbsent) {
        this.file = file;
        this.isFilePermanentlyAbsent = isFilePermanentlyAbsent;
    }

    /**
     * @return file if was found or null
     */
    public File getFile() {
        return file;
    }

    /**
     * can be used to determine whether the file is permanently not available on server
     * @return get boolean
     */
    public boolean isFilePermanentlyAbsent() {
        return isFilePermanentlyAbsent;
    }
}
