/*
 * Makes a LinkedHashMap that drops its eldest entry whenever an insertion pushes the size above
 * maximumCapacity. With accessOrder true, the eldest entry is the least recently accessed one,
 * which gives an LRU cache; otherwise it is the first inserted.
 */
package com.lordetra.android.yakchat.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedCapacityMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = -8059356579604875721L;
    private int maximumCapacity;

    public LimitedCapacityMap(int maximumCapacity) {
        this.maximumCapacity = maximumCapacity;
    }

    public LimitedCapacityMap(
            int initialCapacity, float loadFactor, boolean accessOrder, int maximumCapacity)
    {
        super(initialCapacity, loadFactor, accessOrder);
        this.maximumCapacity = maximumCapacity;
    }

    public LimitedCapacityMap(int initialCapacity, float loadFactor, int maximumCapacity) {
        super(initialCapacity, loadFactor);
        this.maximumCapacity = maximumCapacity;
    }

    public LimitedCapacityMap(int initialCapacity, int maximumCapacity) {
        super(initialCapacity);
        this.maximumCapacity = maximumCapacity;
    }


    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // LinkedHashMap checks this after each insertion and removes at most one entry; with
        // maximumCapacity 3, the fourth put evicts one entry, so the size stays 3.
        return size() > maximumCapacity;
    }
}
