/*
 * Keeps values in a caller-supplied map, stamping each with the time it was put and a lifetime,
 * either the cache default or one given per call. `get` checks expiry only when an entry is read:
 * it removes an expired entry and returns null, just as for a missing key. Request and hit
 * counters are static, so they add up across every `MemoryCache` instance and feed the verbose
 * hit-ratio log.
 */
package com.lordetra.android.yakchat.cache;

import android.util.Log;

import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.Logger;

import java.util.Map;

public class MemoryCache<V> {

    final static String LOG_TAG = "mem_cache";
    private final Map<String, CacheEntry<V>> cacheMap;
    private final long defaultObjectLifetime;
    /**
     * Static and shared by all instances, so the logged ratio covers every cache together, not
     * just this one.
     */
    private static long cacheRequests = 0;
    private static long cacheHits = 0;

    public MemoryCache(Map<String, CacheEntry<V>> cacheMap, long defaultObjectLifetime) {
        this.cacheMap = cacheMap;
        this.defaultObjectLifetime = defaultObjectLifetime;
    }

    public V get(String key) {
        V res = null;
        CacheEntry<V> cacheEntry = cacheMap.get(key);
        // Counted before the lookup, so misses and expired entries also count as requests. For
        // example, 3 hits in 4 requests logs a ratio of 0.75.
        cacheRequests++;
        if (cacheEntry == null) {
            if(Log.isLoggable(MemoryCache.LOG_TAG, Log.VERBOSE))
                Log.v(MemoryCache.LOG_TAG, Logger.buildString(" ", LOG_TAG , "There is no such item in cache key:", key));
        } else if (cacheEntry.isExpired()) {
            if(Log.isLoggable(MemoryCache.LOG_TAG, Log.VERBOSE))
                Log.v(MemoryCache.LOG_TAG, Logger.buildString(" ", LOG_TAG, "cache item expired key:", key));
            // Expired entries are dropped here on read; nothing else in this class removes them.
            cacheMap.remove(key);
        } else {
            cacheHits++;
            if(Log.isLoggable(MemoryCache.LOG_TAG, Log.VERBOSE)) {
                Log.v(MemoryCache.LOG_TAG, Logger.buildString(" ", LOG_TAG, "Item found key:", key));
                Log.v(MemoryCache.LOG_TAG, Logger.buildString(" ", LOG_TAG, "cache hits/requests", cacheHits, "/", cacheRequests,
                    ", ratio is:", cacheHits / (float)cacheRequests));
            }
            // A stored null value comes back the same as a miss, so callers can't tell the two
            // apart.
            res = cacheEntry.value;
        }
        return res;
    }

    public void remove(String key) {
        cacheMap.remove(key);
    }

    public void put(String key, V value) {
        cacheMap.put(key, new CacheEntry<V>(value, defaultObjectLifetime, System
                .currentTimeMillis()));
    }

    /**
     * `expirationTime` is a lifetime in milliseconds counted from now, since it is stored as the
     * entry's interval, not as an absolute time.
     */
    public void put(String key, V value, long expirationTime) {
        cacheMap.put(key, new CacheEntry<V>(value, expirationTime, System
                .currentTimeMillis()));
    }

    static final class CacheEntry<V> {
        private final V value;
        private final long expirationInterval;
        private final long birthTime;

        public CacheEntry(V value, long expirationInterval, long now) {
            this.value = value;
            this.expirationInterval = expirationInterval;
            this.birthTime = now;
        }

        public boolean isExpired() {
            // Expiry is decided by `ApplicationUtils.isTimePassed` from the creation time and the
            // interval.
            return ApplicationUtils.isTimePassed(birthTime, expirationInterval);
        }
    }
}
