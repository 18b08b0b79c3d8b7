package com.common.notify;

import androidx.collection.LruCache;

/**
 * A cache holding at most maxSize entries; the least recently used entry is dropped first.
 */
public class BoundedCache<K, V> extends LruCache<K, V> {

    public BoundedCache(int maxSize) {
        super(maxSize);
    }
}
