/*
 * Separately chained hash table from int keys to objects. Each key goes to bucket (key &
 * 0x7FFFFFFF) % table.length. The table grows to 2n+1 buckets once the entry count reaches
 * threshold. Every public method is synchronized on the map, so single calls are atomic. keys and
 * values return snapshot arrays.
 */
package com.dorlafen.global;

/**
 * hash map with int keys
 */
public class CompactHashMap {

    protected transient HashEntry[] table;
    protected transient int count;
    /**
     * Entry count at which the next new key triggers rehash: table length times loadFactor,
     * truncated.
     */
    protected int threshold;
    private float loadFactor;
    private transient int capacity;

    /**
     * number of keys
     */
    public synchronized int size() {
        return count;
    }

    public CompactHashMap(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0) {
            // Negative capacity falls back to 11 and zero to 1; with capacity 1 the threshold is
            // 0, so the first put already rehashes to 3 buckets.
            initialCapacity = 11;
        }
        else if (initialCapacity == 0) {
            initialCapacity = 1;
        }
        capacity = initialCapacity;
        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            loadFactor = 0.75F;
        }
        this.loadFactor = loadFactor;
        table = new HashEntry[initialCapacity];
        threshold = (int) (initialCapacity * loadFactor);
    }

    public CompactHashMap(int initialCapacity) {
        this(initialCapacity, 0.75F);
    }

    public CompactHashMap() {
        this(11, 0.75F);
    }

    protected void rehash() {
        int oldTableSize = table.length;
        HashEntry[] oldTable = table;
        // Capacity 11 becomes 23, and the threshold 23*0.75 truncates to 17.
        int newTableSize = oldTableSize * 2 + 1;
        HashEntry[] newTable = new HashEntry[newTableSize];
        threshold = (int) (newTableSize * loadFactor);
        table = newTable;
        int i = oldTableSize;
        while (i-- > 0) {
            HashEntry e = oldTable[i];
            while (e != null) {
                HashEntry next = e;
                e = e.next;
                // The mask clears the sign bit so negative keys map to a valid bucket: -5 becomes
                // 2147483643, bucket 8 of 11. Entries are reused and relinked at the head of their
                // new bucket, which reverses chain order.
                int newHashIndex = (next.key & 0x7FFFFFFF) % newTableSize;
                next.next = newTable[newHashIndex];
                newTable[newHashIndex] = next;
            }
        }
    }

    /**
     * @return the value if exists, else return null
     */
    public synchronized Object put(int key, Object value) {
        int hashIndex = (key & 0x7FFFFFFF) % table.length;
        for (HashEntry e = table[hashIndex]; e != null; e = e.next) {
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        // The existing-key scan comes first, so replacing a value never rehashes; the index is
        // recomputed because the table length changed.
        if (count >= threshold) {
            rehash();
            hashIndex = (key & 0x7FFFFFFF) % table.length;
        }
        // New entries go to the head of their bucket.
        HashEntry e = new HashEntry(key, value, table[hashIndex]);
        table[hashIndex] = e;
        ++count;
        return null;
    }

    public synchronized void putAll(CompactHashMap t) {
        // Goes through put, so keys already present here take t's values.
        for (int i = 0; i < t.table.length; i++) {
            for (HashEntry e = t.table[i]; e != null; e = e.next) {
                put(e.key, e.value);
            }
        }
    }

    /**
     * clear
     */
    public synchronized void clear() {
        // Only the bucket slots are nulled; the table keeps its grown size.
        if (count > 0) {
            int i = table.length;
            while (--i >= 0) {
                table[i] = null;
            }
            count = 0;
        }
    }

    /**
     * if key exists
     */
    public synchronized boolean containsKey(int key) {
        if (count > 0) {
            int hashIndex = (key & 0x7FFFFFFF) % table.length;
            for (HashEntry e = table[hashIndex]; e != null; e = e.next) {
                if (e.key == key) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * get value for the key
     * if the key does not exist, return null
     */
    public synchronized Object get(int key) {
        if (count > 0) {
            int hashIndex = (key & 0x7FFFFFFF) % table.length;
            for (HashEntry e = table[hashIndex]; e != null; e = e.next) {
                if (e.key == key) {
                    return e.value;
                }
            }
        }
        return null;
    }

    /**
     * remove the key.
     * returns the value for the key before the removing
     * return null if the key does not exist
     */
    public synchronized Object remove(int key) {
        if (count > 0) {
            int hashIndex = (key & 0x7FFFFFFF) % table.length;
            HashEntry p = null;
            for (HashEntry e = table[hashIndex]; e != null; e = e.next) {
                if (e.key == key) {
                    // Unlinks from the previous entry, or from the bucket head when the match is
                    // first.
                    if (p != null) {
                        p.next = e.next;
                    }
                    else {
                        table[hashIndex] = e.next;
                    }
                    --count;
                    Object old = e.value;
                    // The value slot of the detached entry is nulled after being saved for return.
                    e.value = null;
                    return old;
                }
                p = e;
            }
        }
        return null;
    }

    public synchronized Object[] values() {
        Object[] ret = new Object[count];
        if (count > 0) {
            int counter = 0;
            for (int hashIndex = 0; hashIndex < table.length; hashIndex++) {
                for (HashEntry e = table[hashIndex]; e != null; e = e.next) {
                    // Reads buckets in index order, the same walk keys uses, so both arrays line
                    // up for an unchanged map.
                    ret[counter++] = e.value;
                }
            }
        }
        return ret;
    }

    public synchronized int[] keys() {
        int[] ret = new int[count];
        if (count > 0) {
            int counter = 0;
            for (int hashIndex = 0; hashIndex < table.length; hashIndex++) {
                for (HashEntry e = table[hashIndex]; e != null; e = e.next) {
                    ret[counter++] = e.key;
                }
            }
        }
        return ret;
    }

}
