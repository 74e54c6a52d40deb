/*
 * Extends HashEntry with an int hashIndex slot that the constructor leaves zero.
 */
package com.dorlafen.global;

class IndexedHashEntry extends HashEntry {

    int hashIndex;

    protected IndexedHashEntry(int key, Object value, HashEntry next) {
        super(key, value, next);
    }

}
