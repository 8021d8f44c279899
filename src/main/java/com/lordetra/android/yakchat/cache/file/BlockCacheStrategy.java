/*
 * A disk cache that groups cached files into block folders, each named by its creation time in
 * milliseconds, and keeps an in-memory index of blocks and their files keyed by the MD5 hex of the
 * URL. Writers call createFile to get an empty file in the newest block, write it, then
 * registerNewFile to index it; get looks the key up in live blocks, newest first. Every
 * accessCountToCleanup requests, get runs a cleanup that evicts blocks by age, count and total
 * size. Evicted blocks are deleted from disk on a background thread. The index is held as a sorted
 * set changed under its own lock, and readers iterate an unlocked snapshot list that is replaced
 * after each change.
 */
package com.lordetra.android.yakchat.cache.file;

import android.content.Context;
import android.util.Log;

import com.lordetra.android.yakchat.exception.SdCardNotMountedException;
import com.lordetra.android.yakchat.utils.AppSettings;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.DigestUtil;
import com.lordetra.android.yakchat.utils.FileUtils;
import com.lordetra.android.yakchat.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.TreeSet;

public class BlockCacheStrategy implements CacheStrategy {

    /**
     * Hard cap on files per block, applied in the constructor when the requested count is negative
     * or larger than this.
     */
    private static final int MAX_POSSIBLE_BLOCK_FILES_COUNT = 512;

    private static final int DEFAULT_MAX_BLOCK_FILES_COUNT = 64;
    public static final int DEFAULT_ACCESS_COUNT_TO_CLEANUP = 64;
    /**
     * 4 MiB total across live blocks, 1 MiB per block, 12 hours per block in milliseconds.
     */
    private static final int DEFAULT_MAX_CACHE_SIZE = 1024 * 1024 * 4;
    private static final int DEFAULT_MAX_BLOCK_SIZE = 1024 * 1024;
    private static final int DEFAULT_MAX_BLOCK_AGE = 1000 * 60 * 60 * 12;
    private static final int DEFAULT_MAX_BLOCKS_COUNT = 4;

    /**
     * A value of -1 disables the matching limit, since every check below first tests that the
     * limit is above zero.
     */
    private long maxBlockAge = -1;
    private long maxBlockSize = -1;
    private long maxBlocksCount = -1;
    private long maxCacheSize = -1;
    private int maxBlockFilesCount = -1;
    private int accessCountToCleanup = -1;
    /**
     * Counts get calls since the last cleanUpCacheData, which resets it to zero.
     */
    private int accessTimesSinceLastCleanup = 0;
    private String mCacheSubfolder;
    /**
     * Master index sorted newest first by BlockComparator, changed only while locked on itself; as
     * a TreeSet it keeps one block per creation time.
     */
    private TreeSet<BlockData> blocks = null;
    /**
     * Snapshot copy of blocks that lookups iterate without locking; updateReadOnlyBlocks replaces
     * it after each change to blocks.
     */
    private ArrayList<BlockData> blocksReadonly = null;
    /**
     * Set only after the cache folder has been listed and the index built, and cleared again by
     * resetCache.
     */
    private boolean initializationDone = false;
    private File mCacheFolder;
    private int cacheHits;
    private int cacheRequests;
    /**
     * Delay the clean thread waits between dropping evicted blocks from the index and deleting
     * their folders from disk.
     */
    public static final long TIME_BEFORE_ACTUAL_CLEANUP_MILLIS = 10 * 1000;

    public BlockCacheStrategy(String cacheSubfolder) {
        this(cacheSubfolder, DEFAULT_MAX_BLOCK_AGE, DEFAULT_MAX_BLOCKS_COUNT, DEFAULT_MAX_BLOCK_FILES_COUNT, DEFAULT_MAX_BLOCK_SIZE, DEFAULT_MAX_CACHE_SIZE, DEFAULT_ACCESS_COUNT_TO_CLEANUP);
    }

    /**
     * Non-positive limits leave the field at -1, so that limit is off. A file count of 0 also
     * stays -1, while a negative one or, say, 1000 becomes 512. accessCountToCleanup is stored as
     * given, so a value of 0 or less makes every get run a cleanup.
     */
    public BlockCacheStrategy(String cacheSubfolder, long blockMaxAge, long maxBlocksCount, int maxFilesInBlockCount, long maxBlockSize, long maxCacheSize, int accessCountToCleanup) {
        mCacheSubfolder = cacheSubfolder;
        if (blockMaxAge > 0) {
            this.maxBlockAge = blockMaxAge;
        }
        if (maxBlockSize > 0) {
            this.maxBlockSize = maxBlockSize;
        }
        if (maxBlocksCount > 0) {
            this.maxBlocksCount = maxBlocksCount;
        }
        if (maxCacheSize > 0) {
            this.maxCacheSize = maxCacheSize;
        }
        if (maxFilesInBlockCount > 0) {
            this.maxBlockFilesCount = maxFilesInBlockCount;
        }
        this.accessCountToCleanup = accessCountToCleanup;
        if (maxFilesInBlockCount > MAX_POSSIBLE_BLOCK_FILES_COUNT || maxFilesInBlockCount < 0) {
            this.maxBlockFilesCount = MAX_POSSIBLE_BLOCK_FILES_COUNT;
        }
    }

    @Override
    public synchronized File createFile(byte fileCategory, String url, Context context) throws SdCardNotMountedException, IOException {
        if (!ApplicationUtils.isSdcardPresent()) {
            throw new SdCardNotMountedException();
        }

        File cacheFolder = setupCache(context, true);
        checkAndCreateNewBlock(cacheFolder);

        File newFile = getNewFileName(fileCategory, url, cacheFolder);
        File parentFolder = newFile.getParentFile();
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }
        newFile.createNewFile();

        return newFile;
    }

    /**
     * True once get has been called at least accessCountToCleanup times since the last cleanup;
     * with the default 64, the 64th request triggers it.
     */
    private boolean cleanupNeeded() {
        return accessTimesSinceLastCleanup >= accessCountToCleanup;
    }

    @Override
    public void createPermanentlyAbsentFile(byte fileCategory, String url, Context context) {
        try {
            createFile(fileCategory, url, context);
        } catch (Exception ignored) {
            Logger.e(LOG_TAG, "Can't create empty cache file for " + fileCategory + '/' + url);
        }
    }

    @Override
    public FileResult get(byte fileCategory, String url, Context context) {
        accessTimesSinceLastCleanup++;

        cacheRequests++;

        // Once initialised this skips setup until a cleanup is due; a full cleanup and a check for
        // a new block run after accessCountToCleanup requests.
        File cacheFolder = initializationDone && !cleanupNeeded() ? getCacheFolder(context) : setupCache(context, cleanupNeeded());

        String cacheKey = getCacheKey(url);

        // Returns the match from the newest live block, because the snapshot is ordered newest
        // first.
        CacheHit hit = findCachedFile(cacheKey);
        FileResult fileResult = null;
        if (hit != null) {
            if (!hit.block.deleted) {

                File cachedFile = getCachedFileName(hit, cacheFolder);

                cacheHits++;

                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, Logger.buildString(" ", LOG_TAG, "hits/requests", cacheHits, "/", cacheRequests, ", ratio:", cacheHits / (float) cacheRequests));
                }

                // A null result means a miss, covering both an unknown key and a hit in a block
                // already marked deleted.
                fileResult = new FileResult(cachedFile, hit.file.isPermanentlyAbsent);
            }
        }
        return fileResult;
    }

    @Override
    public void registerNewFile(byte fileCategory, String url, Context context) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, Logger.buildString(" ", LOG_TAG, "Registering new file in cache. url:", url));
        }

        File cacheFolder = setupCache(context, false);
        BlockData currentBlock = checkAndCreateNewBlock(cacheFolder);

        File newFile = getNewFileName(fileCategory, url, cacheFolder);
        // the constructor registers the file in the block
        new FileData(currentBlock, newFile);
    }

    @Override
    public void saveFileNotPresentOnServer(byte fileCategory, String url, Context context){
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, Logger.buildString(" ", LOG_TAG, "Register not-extsitent resource. url:", url));
        }
        createPermanentlyAbsentFile(fileCategory, url, context);
        registerNewFile(fileCategory, url, context);
    }

    @Override
    public void removeCachedItem(byte fileCategory, String url, Context context) {
        File cacheFolder = setupCache(context, false);
        String cacheKey = getCacheKey(url);
        ArrayList<CacheHit> hits = findAllCachedFiles(cacheKey);
        for (CacheHit hit : hits) {
            if (!hit.block.deleted) {
                hit.block.removeFileData(hit.file);
                FileUtils.deleteFileQuietly(getCachedFileName(hit, cacheFolder));
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, Logger.buildString(" ", LOG_TAG, "Removing cache item: ", url));
                }
            }
        }
    }

    @Override
    public void cleanupCache(Context context) {
        File cacheFolder = setupCache(context, false);
        cleanUpCacheData(cacheFolder);
    }


    /**
     * Loads the index from disk on first use. When asked, it also runs a cleanup and then makes
     * sure a usable current block exists.
     */
    protected File setupCache(Context context, boolean doCheckAndCreateNewBlock) {
        File cacheFolder = getCacheFolder(context);
        if (!initializationDone) {
            reloadCacheData(cacheFolder);
        }

        if (doCheckAndCreateNewBlock) {
            cleanUpCacheData(cacheFolder);
            checkAndCreateNewBlock(cacheFolder);
        }

        return cacheFolder;
    }

    /**
     * Resolves the subfolder under the app cache folder once, creating it if needed, and then
     * returns the stored folder.
     */
    protected File getCacheFolder(Context context) {
        if (mCacheFolder == null || !initializationDone) {
            synchronized (this) {
                if (mCacheFolder == null && !initializationDone) {
                    mCacheFolder = new File(AppSettings.getYakChatCacheFolder(context), mCacheSubfolder);
                    if (!mCacheFolder.exists()) {
                        mCacheFolder.mkdirs();
                    }
                }
            }
        }
        return mCacheFolder;
    }

    /**
     * Places the file at <current block name>/<md5 hex of url> under the cache folder, which
     * requires a live current block to exist.
     */
    protected File getNewFileName(byte fileCategory, String url, File cacheFolder) {
        String cacheKey = getCacheKey(url);
        StringBuilder nameStringBuilder = new StringBuilder(64);
        nameStringBuilder.append(getCurrentBlockName()).append("/").append(cacheKey);
        File newFile = new File(cacheFolder, nameStringBuilder.toString());
        return newFile;
    }

    protected File getCachedFileName(CacheHit hit, File cacheFolder) {
        StringBuilder nameStringBuilder = new StringBuilder(64);
        nameStringBuilder.append(hit.block.name).append("/").append(hit.file.name);
        File cachedFile = new File(cacheFolder, nameStringBuilder.toString());
        return cachedFile;
    }

    private static String getCacheKey(String url) {
        return DigestUtil.md5Hex(url);
    }

    /**
     * Returns the first live block in the snapshot, which is the newest one, or null when there is
     * none.
     */
    private BlockData getCurrentBlock() {
        for (BlockData block : blocksReadonly) {
            if (!block.deleted) {
                return block;
            }
        }
        return null;
    }

    private String getCurrentBlockName() {
        return getCurrentBlock().name;
    }

    /**
     * A block is evicted when it is older than maxBlockAge, when it is past the first
     * maxBlocksCount live blocks, or when it would push the running size past maxCacheSize. For
     * example, with a 4 MiB limit and blocks of 3, 2 and 1 MiB, the 2 MiB block brings the total
     * to 5 and is evicted, leaving 3. The 1 MiB block then makes 4, which is not above the limit,
     * so it stays. Blocks already marked deleted are handed on again once their retry time has
     * passed.
     */
    private void cleanUpCacheData(File cacheFolder) {
        accessTimesSinceLastCleanup = 0;
        ArrayList<BlockData> blocksToDelete = new ArrayList<BlockData>(2);
        long now = System.currentTimeMillis();
        long size = 0;
        int blocksCount = 0;
        // Walks from the start of the list, which is the newest block because the comparator sorts
        // newest first, so count and size limits keep the newest blocks and evict from the old
        // end.
        ListIterator<BlockData> iter = blocksReadonly.listIterator();
        while (iter.hasNext()) {
            BlockData block = iter.next();
            if (block.deleted) {
                if (block.scheduledToDeletionTime > 0 && block.scheduledToDeletionTime < now) {
                    blocksToDelete.add(block);
                }
            } else {
                size += block.size;
                blocksCount++;
                boolean delete = false;
                if (maxBlockAge > 0 && (now - block.time) > maxBlockAge) {
                    delete = true;
                } else if (maxBlocksCount > 0 && blocksCount > maxBlocksCount) {
                    delete = true;
                } else if (maxCacheSize > 0 && size > maxCacheSize) {
                    delete = true;
                }
                if (delete) {
                    // A block being evicted is taken back out of the running totals, so they
                    // count only the blocks that stay.
                    size -= block.size;
                    blocksCount--;
                    block.deleted = true;
                    block.filesMap.clear();
                    blocksToDelete.add(block);
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Logger.d(LOG_TAG, Logger.buildString(" ", "Block ", block.name, " will be deleted"));
                    }
                }
            }
        }
        // Eviction only marks blocks and clears their maps here; they are removed from the index
        // and deleted from disk on a separate thread.
        if (blocksToDelete.size() > 0) {
            new CacheCleanThread(cacheFolder, blocksToDelete).start();
        }
    }

    /**
     * Background task that removes evicted blocks from the index, waits, then deletes their
     * folders and schedules a retry for any block whose deletion fell short.
     */
    public class CacheCleanThread extends Thread {

        private final File cacheFolder;
        private ArrayList<BlockData> deletedBlocks;

        public CacheCleanThread(File cacheFolder, ArrayList<BlockData> deletedBlocks) {
            this.cacheFolder = cacheFolder;
            this.deletedBlocks = deletedBlocks;
        }

        @Override
        public void run() {
            // Removing the blocks and republishing the snapshot first stops lookups from finding
            // them before their files go away.
            synchronized (blocks) {
                for (BlockData block : deletedBlocks) {
                    blocks.remove(block);
                }
                updateReadOnlyBlocks();
            }
            try {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Logger.d(LOG_TAG, Logger.buildString(" ", "Cache cleaner thread sleeping"));
                }
                // An interrupt only ends the wait early, and deletion goes ahead.
                Thread.sleep(TIME_BEFORE_ACTUAL_CLEANUP_MILLIS);
            } catch (InterruptedException e) {
            }
            ArrayList<BlockData> blocksToScheduleToDeletion = new ArrayList<BlockData>(0);
            for (BlockData blockData : deletedBlocks) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Logger.d(LOG_TAG, Logger.buildString(" ", "Deleting block ", blockData.name));
                }
                int filesDeleted = FileUtils.deleteTreeQuietly(new File(cacheFolder, blockData.name));
                // Evicted blocks had their maps cleared, so any deleted entry beyond the map size
                // counts as done. Otherwise the block goes back into the index, still flagged
                // deleted, for a later retry.
                if (filesDeleted > blockData.filesMap.size()) {
                    blockData.filesMap.clear();
                } else {
                    blocksToScheduleToDeletion.add(blockData);
                }
            }
            if (blocksToScheduleToDeletion.size() > 0) {
                synchronized (blocks) {
                    long now = System.currentTimeMillis();
                    for (BlockData blockData : blocksToScheduleToDeletion) {
                        // Retries five minutes later; cleanUpCacheData picks the block up on the
                        // first cleanup after that time.
                        blockData.scheduledToDeletionTime = now + 5 * 60 * 1000;
                        blocks.add(blockData);
                    }
                    updateReadOnlyBlocks();
                }
            }
        }
    }

    /**
     * Starts a new block when there is no live block, or when the current one is over the byte,
     * file-count or age limit. The tests use strict greater-than, so with a 64-file limit the
     * switch happens only once the block holds 65 files. The new folder is named by the current
     * time in milliseconds, which reloadCacheData parses back as the block time.
     */
    protected BlockData checkAndCreateNewBlock(File cacheFolder) {
        BlockData current = getCurrentBlock();
        long now = System.currentTimeMillis();

        // current.deleted cannot be true here because getCurrentBlock skips deleted blocks; the
        // check still guards the condition.
        if (current == null || current.deleted ||
                (maxBlockSize > 0 && current.size > maxBlockSize) ||
                (maxBlockFilesCount > 0 && current.filesMap.size() > maxBlockFilesCount) ||
                (maxBlockAge > 0 && (now - current.time) > maxBlockAge)) {

            File newBlockFolder = new File(cacheFolder, now + "");
            newBlockFolder.mkdir();
            current = createEmptyBlock(newBlockFolder, now);
            updateReadOnlyBlocks();
        }

        return current;
    }

    /**
     * Scans live blocks newest first and stops at the first match.
     */
    private CacheHit findCachedFile(String cacheKey) {
        for (BlockData blockData : blocksReadonly) {
            if (blockData.deleted) {
                continue;
            }
            FileData fd = blockData.filesMap.get(cacheKey);
            if (fd != null) {
                return new CacheHit(blockData, fd);
            }
        }
        return null;
    }

    private ArrayList<CacheHit> findAllCachedFiles(String cacheKey) {
        ArrayList<CacheHit> hits = new ArrayList<CacheHit>(2);
        for (BlockData blockData : blocksReadonly) {
            if (blockData.deleted) {
                continue;
            }
            FileData fd = blockData.filesMap.get(cacheKey);
            if (fd != null) {
                hits.add(new CacheHit(blockData, fd));
            }
        }
        return hits;
    }

    /**
     * Rebuilds the index from disk under a double-checked lock. Each subfolder whose name parses
     * as a long becomes a block with that time, and each regular file inside it becomes a
     * FileData.
     */
    private void reloadCacheData(File cacheFolder) {
        if (blocks == null || blocksReadonly == null) {
            synchronized (this) {
                if (blocks == null || blocksReadonly == null) {
                    blocks = new TreeSet<BlockData>(new BlockComparator());
                    if (!cacheFolder.exists()) {
                        cacheFolder.mkdirs();
                    }
                    File[] oldBlocks = cacheFolder.listFiles();
                    if (oldBlocks != null) {
                        for (File blockFolder : oldBlocks) {
                            if (blockFolder.isDirectory()) {
                                long time;
                                try {
                                    // Folders whose names are not numeric are skipped and not
                                    // treated as blocks.
                                    time = Long.parseLong(blockFolder.getName());
                                } catch (Exception ignored) {
                                    continue;
                                }
                                BlockData blockInfo = createEmptyBlock(blockFolder, time);
                                File[] blockFiles = blockFolder.listFiles();
                                if (blockFiles == null) {
                                    continue;
                                }
                                for (File file : blockFiles) {
                                    if (file.isFile()) {
                                        new FileData(blockInfo, file);
                                    }
                                }
                            }
                        }
                        // The snapshot is published once, after every block has been loaded.
                        updateReadOnlyBlocks();
                        initializationDone = true;
                    } else {
                        cacheFolder.mkdirs();
                    }
                }
            }
        }
    }

    @Override
    public void resetCache(Context context) {
        synchronized (this) {
            blocks = null;
            mCacheFolder = null;
            cacheHits = 0;
            cacheRequests = 1;
            initializationDone = false;
        }
    }

    /**
     * Copies the set into a new list and swaps it in, so readers already iterating the old list
     * are not disturbed.
     */
    private void updateReadOnlyBlocks() {
        synchronized (blocks) {
            ArrayList<BlockData> newBlocks = new ArrayList<BlockData>(blocks.size());
            newBlocks.addAll(blocks);
            blocksReadonly = newBlocks;
        }
    }

    /**
     * Adds the block to the set only; callers must call updateReadOnlyBlocks afterwards for
     * lookups to see it.
     */
    protected BlockData createEmptyBlock(File blockFolder, long time) {
        BlockData blockData = new BlockData();
        blockData.name = blockFolder.getName();
        blockData.time = time;
        blockData.size = 0;
        synchronized (blocks) {
            blocks.add(blockData);
        }
        return blockData;
    }

    class BlockComparator implements Comparator<BlockData> {

        @Override
        public int compare(BlockData lhs, BlockData rhs) {
            // Compares rhs against lhs so larger times, meaning newer blocks, sort first.
            return Long.compare(rhs.time, lhs.time);
        }
    }

    /**
     * size is the sum of the sizes of the files in filesMap, kept in step by addFileData and
     * removeFileData; filesMap is keyed by file name, which is the URL key.
     */
    static class BlockData {

        String name;
        long time;
        long scheduledToDeletionTime;
        long size;
        boolean deleted;
        HashMap<String, FileData> filesMap = new HashMap<String, FileData>(64);

        void addFileData(FileData file) {
            filesMap.put(file.name, file);
            size += file.size;
        }

        /**
         * Subtracts the size only when the entry was actually present, so removing a file twice
         * leaves the total unchanged.
         */
        void removeFileData(FileData file) {
            if (filesMap.remove(file.name) != null) {
                size -= file.size;
            }
        }
    }

    /**
     * Snapshot of a cached file's name, length and modification time, taken when it is constructed
     * and then added to the given block.
     */
    static class FileData {

        String name;
        long time;
        long size;

        public FileData(BlockData block, File file) {
            name = file.getName();
            size = file.length();
            time = file.lastModified();
            // A zero-length file is the marker written for a URL the server does not have.
            isPermanentlyAbsent = size < 1;
            block.addFileData(this);
        }

        boolean isPermanentlyAbsent;
    }

    static class CacheHit {

        CacheHit(BlockData block, FileData file) {
            this.block = block;
            this.file = file;
        }

        BlockData block;
        FileData file;
    }

}
