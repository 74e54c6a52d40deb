package com.dorlafen.global;

/**
 * Chain entry of CaseFoldHashMap: an object key with its cached hash and the value, held in extra.
 */
class CacheEntry {

    /**
     * Hash of the key as computed by the map, so a rehash need not hash the key again.
     */
    protected int hash;

    /**
     * Must not change while the entry is linked, or the cached hash no longer matches it.
     */
    protected Object key;

    /**
     * The associated value.
     */
    protected Object extra;

    /**
     * Next entry in the same bucket.
     */
    protected CacheEntry next;

    /**
     * Passing the current bucket head as next puts the new entry in front of it.
     */
    protected CacheEntry(int hash, Object key, Object extra, CacheEntry next) {
        this.hash = hash;
        this.key = key;
        this.extra = extra;
        this.next = next;
    }
}
