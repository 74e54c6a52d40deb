package com.dorlafen.global;

/**
 * Chain entry of CompactHashMap: an int key and its value.
 */
class HashEntry {

    /**
     * The key.
     */
    protected int key;

    /**
     * The associated value.
     */
    protected Object value;

    /**
     * Next entry in the same bucket.
     */
    protected HashEntry next;

    /**
     * Passing the current bucket head as next puts the new entry in front of it.
     */
    protected HashEntry(int key, Object value, HashEntry next) {
        this.key = key;
        this.value = value;
        this.next = next;
    }
}
