package com.dorlafen.global;

/**
 * Chain entry of IntHashMap: an object key with its cached hash and an int value.
 */
class IntHashEntry {

    /**
     * Hash of the key as computed by the map, so a rehash need not hash the key again.
     */
    protected int hash;

    /**
     * Must not change while the entry is linked, or the cached hash no longer matches it.
     */
    protected Object key;

    /**
     * An int, so never null.
     */
    protected int value;

    /**
     * Next entry in the same bucket.
     */
    protected IntHashEntry next;

    protected IntHashEntry(int hash, Object key, int value, IntHashEntry next) {
        this.hash = hash;
        this.key = key;
        this.value = value;
        this.next = next;
    }
}
