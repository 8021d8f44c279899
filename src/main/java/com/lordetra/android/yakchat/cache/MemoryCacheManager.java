/*
 * Holds lazily created static `MemoryCache` instances, each sized and timed for one kind of
 * content. The bitmap caches sit on `SoftLinkedCache`, an LRU map holding soft references, so the
 * GC may clear entries under memory pressure. The cache of non-existent bitmaps and the two string
 * caches use `LimitedCapacityMap` instead; the string ones are wrapped in
 * `Collections.synchronizedMap`. Each getter builds its cache on first call and returns the same
 * instance afterwards. `clearThumbnails` drops three of them, so the next getter call starts with
 * an empty cache.
 */
package com.lordetra.android.yakchat.cache;

import android.content.Context;
import android.util.Log;

import com.lordetra.android.yakchat.ui.ImageDownloader.BitmapResult;
import com.lordetra.android.yakchat.utils.LimitedCapacityMap;
import com.lordetra.android.yakchat.utils.Logger;
import com.lordetra.android.yakchat.utils.TextUtils;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

public final class MemoryCacheManager {

    static final String LOG_TAG = MemoryCache.LOG_TAG;
	public static final int LRU_CACHE_MAX_SIZE = 100;
    public static final int LRU_CACHE_MAX_SIZE_MEDIUM = 20;
    public static final int LRU_CACHE_MAX_SIZE_BIG_OBJECTS = 2;
    public static final int NON_EXISTENT_IMAGE_CACHE_SIZE = 1000;
	/**
	 * 2 * 60 * 1000 = 120000 ms, i.e. two minutes; the `l` suffix makes it a long. The small-thumb
	 * value below works out to four minutes, and the non-existent-image value to 100 minutes.
	 */
	public static final long DEFAULT_LARGE_THUMBS_LIFETIME = 2 * 60 * 1000l;
	public static final long DEFAULT_SMALL_THUMBS_LIFETIME = 4 * 60 * 1000l;
    public static final long DEFAULT_NON_EXISTENT_IMAGE_LIFETIME = 100 * 60 * 1000l;
    /**
     * 10 minutes
     */
    public static final long DEFAULT_STRING_LIFETIME= 10 * 60 * 1000l;

    /* 
	 * Bitmap cache holds small images for formatting avatars
	*/
	private static MemoryCache<BitmapResult> smallBitmapCache = null;

    private static MemoryCache<BitmapResult> nonExistentBitmapCache = null;

    /*
     * Gallery cache holds full-sized images in a medium capacity cache
     */
	private static MemoryCache<BitmapResult> fullSizedGalleryBitmapCache = null;
	private static MemoryCache<BitmapResult> smallSizedGalleryBitmapCache = null;
	private static MemoryCache<BitmapResult> bigAvatarCache = null;
	private static MemoryCache<String> stringStrongCache = null;
	private static MemoryCache<Collection<String>> stringCollectionCache = null;

	/**
	 * returns small image thumbs cache, that contains soft references to the provided BitmapResults
	 */
	public static MemoryCache<BitmapResult> getSmallBitmapCache() {
		if(smallBitmapCache == null) {
			// Holds up to `LRU_CACHE_MAX_SIZE` entries; on overflow the least recently used one is
			// evicted on put.
			smallBitmapCache = new MemoryCache<BitmapResult>(new SoftLinkedCache<BitmapResult>(LRU_CACHE_MAX_SIZE), DEFAULT_SMALL_THUMBS_LIFETIME);
		}
		return smallBitmapCache;
	}

    /**
     * returns non-existent bitmap cache
     */
	public static MemoryCache<BitmapResult> getNonExistentBitmapCache() {
        if(nonExistentBitmapCache == null)
            nonExistentBitmapCache = new MemoryCache(new LimitedCapacityMap(NON_EXISTENT_IMAGE_CACHE_SIZE), DEFAULT_NON_EXISTENT_IMAGE_LIFETIME);
        return nonExistentBitmapCache;
	}

	public static MemoryCache<BitmapResult> getFullSizedCoverflowBitmapCache() {
		if(fullSizedGalleryBitmapCache == null) {
			fullSizedGalleryBitmapCache = new MemoryCache<BitmapResult>(new SoftLinkedCache<BitmapResult>(LRU_CACHE_MAX_SIZE_MEDIUM), DEFAULT_LARGE_THUMBS_LIFETIME);
		}
		return fullSizedGalleryBitmapCache;
	}

	public static MemoryCache<BitmapResult> getSmallSizedCoverflowBitmapCache() {
        if(smallSizedGalleryBitmapCache == null) {
            smallSizedGalleryBitmapCache = new MemoryCache<BitmapResult>(new SoftLinkedCache<BitmapResult>(LRU_CACHE_MAX_SIZE), DEFAULT_SMALL_THUMBS_LIFETIME);
        }
		return smallSizedGalleryBitmapCache;
	}
	
	public static MemoryCache<BitmapResult> getBigAvatarCache() {
        if(bigAvatarCache == null) {
            bigAvatarCache = new MemoryCache<BitmapResult>(new SoftLinkedCache<BitmapResult>(LRU_CACHE_MAX_SIZE_BIG_OBJECTS), DEFAULT_LARGE_THUMBS_LIFETIME);
        }
		return bigAvatarCache;
	}

    /**
     * returns string cache that keeps strong references to String objects. This cache is designed mainly for caching big, but
     * often used strings.
     */
    public static MemoryCache<String> getStringStrongCache() {
        if(stringStrongCache == null) {
            // Keeps at most 10 strings; the synchronized wrapper serialises access to the map.
            stringStrongCache = new MemoryCache<String>(Collections.synchronizedMap(new LimitedCapacityMap<>(10)), DEFAULT_STRING_LIFETIME);
        }
        return stringStrongCache;
    }

    /**
     * returns strong cache which caches Collections of Strings
     */
    public static MemoryCache<Collection<String>> getStringCollectionCache() {
        if(stringCollectionCache == null) {
            // Same as the string cache, but with room for 20 collections.
            stringCollectionCache = new MemoryCache<Collection<String>>(Collections.synchronizedMap(new LimitedCapacityMap<>(20)), DEFAULT_STRING_LIFETIME);
        }
        return stringCollectionCache;
    }

    public static BitmapResult getSmallAvatar(String userId, final Context context) {
		// The key is the avatar URL built from the user id, so avatars must be put into the small
		// bitmap cache under that same URL. Returns null on a miss, on expiry or when the GC has
		// cleared the entry.
		return getSmallBitmapCache().get(TextUtils.getUserAvatarUrl(userId, context));
	}
	

		
	/**
	 * HashMap with limited size and soft references to the values
	 * This map uses LRU algorithm to remove elements from collection
	 *
	 */
	static class SoftLinkedCache<V> extends AbstractMap<String, MemoryCache.CacheEntry<V>> {

		private static final long serialVersionUID = -4585400640420886743L;
		private final LinkedHashMap<String, SoftReference<MemoryCache.CacheEntry<V>>> mapLRU;
		/**
		 * Goes up only while verbose logging is enabled, because the increment sits inside the log
		 * call.
		 */
		long gcRemovedItemsCount;
		
		public SoftLinkedCache(final int cacheSize) {
			super();
			// A size below 1 would leave nothing cacheable, so it is refused up front.
			if(cacheSize < 1)
				throw new IllegalArgumentException("cache size must be greater than 0");
			// The third argument `true` selects access order: each `get` or `put` moves the key to
			// the tail, so the eldest entry is the least recently used one.
			mapLRU = new LinkedHashMap<String, SoftReference<MemoryCache.CacheEntry<V>>>(cacheSize, 0.75f, true) {
				private static final long serialVersionUID = 5857390063785416719L;
				@Override
				protected boolean removeEldestEntry(Entry eldest) {
					if(size() > cacheSize) {
						if(Log.isLoggable(MemoryCache.LOG_TAG, Log.VERBOSE))
							Log.v(MemoryCache.LOG_TAG, Logger.buildString(" ", "(LRU) cache size excceds limit removing key:", eldest.getKey()));
						return true;
					} else {
						// Even within the size limit, the eldest entry is evicted if the GC has
						// cleared its soft reference or if it has expired.
						MemoryCache.CacheEntry<V> value = ((SoftReference<MemoryCache.CacheEntry<V>>)eldest.getValue()).get();
						if(value == null) {
							if(Log.isLoggable(MemoryCache.LOG_TAG, Log.VERBOSE))
								Log.v(MemoryCache.LOG_TAG, Logger.buildString(" ", "(LRU) cache item removed by GC key:", eldest.getKey(), ", \nGC-removed# :", ++gcRemovedItemsCount));
							return true;
						} else if(value.isExpired()) {
                            if(Log.isLoggable(MemoryCache.LOG_TAG, Log.VERBOSE))
    							Log.v(MemoryCache.LOG_TAG, Logger.buildString(" ", "(LRU) cache item expired, removing key:", eldest.getKey()));
							return true;
						}
					}
					return false;
				}
			};
		}
		
		@Override
		public Set<java.util.Map.Entry<String, MemoryCache.CacheEntry<V>>> entrySet() {
			return null;
		}


		public synchronized MemoryCache.CacheEntry<V> put(String key, MemoryCache.CacheEntry<V> value) {
			SoftReference<MemoryCache.CacheEntry<V>> previousValueReference = mapLRU.put(key, new SoftReference<MemoryCache.CacheEntry<V>>(value));
			// Returns null both when there was no previous entry and when the GC had already
			// cleared it.
			return previousValueReference != null ? previousValueReference.get() : null;
		}
		
		@Override
		public synchronized MemoryCache.CacheEntry<V> remove(Object key) {
			SoftReference<MemoryCache.CacheEntry<V>> result = mapLRU.remove(key);
			
			return result == null ? null : result.get();
		}
		
		
		public synchronized MemoryCache.CacheEntry<V> get(Object key) {
			SoftReference<MemoryCache.CacheEntry<V>> valueReference = mapLRU.get(key);
			// A cleared reference yields null, but its key stays in the map until
			// `removeEldestEntry` evicts it or the key is removed.
			return valueReference != null? valueReference.get() : null;
		}

		@Override
		public int size() {
			return mapLRU.size();
		}
		
	}

	/**
	 * Only the three thumbnail caches are reset; the avatar, non-existent-image and string caches
	 * keep their contents. Callers still holding an old instance keep using it.
	 */
	public static void clearThumbnails() {
		smallBitmapCache = null;
		fullSizedGalleryBitmapCache = null;
		smallSizedGalleryBitmapCache = null;
	}
}
