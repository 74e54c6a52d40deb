package com.dorlafen.global;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of pages (or other objects) by int key that keeps at most maxEntries of them; putting one
 * more drops the least recently used.
 */
public class PageCache {
    private final LinkedHashMap map;

    /**
     * @param capacity initial capacity of the table
     * @param maxEntries the number of entries kept at most
     */
    public PageCache(int capacity, final int maxEntries) {
        // Access order makes get count as a use. The check runs after each put, so maxEntries 0
        // drops every new entry at once.
        map = new LinkedHashMap(capacity, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxEntries;
            }
        };
    }

    /** The cached object, or null. */
    public synchronized Object get(int key) {
        // Even get must lock: in access order it moves the entry, which changes the map.
        return map.get(Integer.valueOf(key));
    }

    public synchronized void put(int key, Object value) {
        map.put(Integer.valueOf(key), value);
    }

    public synchronized void remove(int key) {
        map.remove(Integer.valueOf(key));
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized int size() {
        return map.size();
    }
}
