package com.dorlafen.util;

/**
 * Chain entry of IntHashtable: an int key and its int array.
 */
class HashEntry {

    protected int key;

    protected int[] values;

    /**
     * Next entry in the same bucket.
     */
    protected HashEntry next;

    protected HashEntry(int key, int[] values, HashEntry next) {
        this.key = key;
        this.values = values;
        this.next = next;
    }
}
