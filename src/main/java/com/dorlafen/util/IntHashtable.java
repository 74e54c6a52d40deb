package com.dorlafen.util;

import com.dorlafen.global.ArrayUtil;

/**
 * This class is a hashtable which keeps the key as int and elements as int array.
 */
public class IntHashtable {
    public synchronized int getCount() {
        return count;
    }

    /**
     * The hash table data.
     */
    private transient IndexNode table[];

    /**
     * The total number of entries in the hash table.
     */
    private transient int count;

    /**
     * Rehashes the table when count exceeds this threshold.
     */
    private int threshold;

    /**
     * The load factor for the hashtable.
     */
    private float loadFactor;

    private transient int capacity;

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity and the specified load factor. A negative capacity is
     * replaced by 11, a zero capacity by 1, and an invalid load factor
     * by 0.75.
     *
     * @param initialCapacity the initial number of buckets
     * @param loadFactor      the load factor of the hashtable
     */
    public IntHashtable(int initialCapacity, float loadFactor) {
        // A negative capacity becomes 11 and zero becomes 1, so the modulo in put and get never
        // divides by zero.
        if (initialCapacity < 0) {
            initialCapacity = 11;
        } else if (initialCapacity == 0) {
            initialCapacity = 1;
        }

        capacity = initialCapacity;

        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            loadFactor = .75f;
        }

        this.loadFactor = loadFactor;
        table = new IndexNode[initialCapacity];
        threshold = (int) (initialCapacity * loadFactor);
    }

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity and default load factor.
     *
     * @param initialCapacity the initial number of buckets
     */
    public IntHashtable(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }

    /**
     * Rehashes the entries into a larger table.
     */
    private void rehash() {
        int oldCapacity = table.length;
        IndexNode oldTable[] = table;

        // Growth to 2n + 1 keeps the length odd; 11 grows to 23.
        int newCapacity = oldCapacity * 2 + 1;

        IndexNode newTable[] = new IndexNode[newCapacity];

        threshold = (int) (newCapacity * loadFactor);
        table = newTable;

        for (int i = oldCapacity; i-- > 0; ) {

            for (IndexNode e = oldTable[i]; e != null; ) {
                IndexNode oe = e;
                e = e.parent;

                // The sign bit is masked so negative keys still give a non-negative index.
                int index = (oe.key & 0x7FFFFFFF) % newCapacity;

                oe.parent = newTable[index];
                newTable[index] = oe;
            }
        }
    }

    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable.
     *
     * @param key   the hashtable key.
     * @param value the value.
     * @return the previous value of the specified key in this hashtable,
     * or <code>null</code> if it did not have one.
     */
    public synchronized int[] put(int key, int[] value) {
        int index = (key & 0x7FFFFFFF) % table.length;

        for (IndexNode e = table[index]; e != null; e = e.parent) {
            if ((e.key == key)) {
                int[] old = e.values;
                e.values = value;
                return old;
            }
        }

        // The threshold is checked only for new keys, before insertion; the index must be
        // recomputed since the table length changed.
        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            index = (key & 0x7FFFFFFF) % table.length;
        }

        // Creates the new entry.
        IndexNode e = new IndexNode(key, value, table[index]);

        table[index] = e;

        count++;

        return null;
    }

    /**
     * Appends to the key's array, or creates a one-element array. Like put, this is
     * synchronized.
     */
    public synchronized void addValue(int key, int addition) {
        int index = (key & 0x7FFFFFFF) % table.length;

        for (IndexNode e = table[index]; e != null; e = e.parent) {
            if ((e.key == key)) {

                e.values = ArrayUtil.appendValue(e.values, addition);
                return;
            }
        }

        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            index = (key & 0x7FFFFFFF) % table.length;
        }

        // Creates the new entry.
        IndexNode e = new IndexNode(key, new int[]{addition}, table[index]);

        table[index] = e;

        count++;
    }

    /**
     * Copies all of the mappings from the specified Map to this Hashtable
     * These mappings will replace any mappings that this Hashtable had for any
     * of the keys currently in the specified Map.
     *
     * @param t Mappings to be stored in this map.
     */
    public synchronized void putAll(IntHashtable t) {
        // Stores the same array references as t, so later changes to an array are seen by both
        // tables.
        for (int i = 0; i < t.table.length; i++) {
            for (IndexNode e = t.table[i]; e != null; e = e.parent) {
                put(e.key, e.values);
            }
        }
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public synchronized void clear() {

        // Buckets are emptied but the table keeps its current size.
        if (count > 0) {
            int i = table.length;

            while (--i >= 0) {
                table[i] = null;
            }

            count = 0;
        }
    }

    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param key a key in the hashtable.
     * @return the value to which the key is mapped in this hashtable;
     * <code>null</code> if the key is not mapped to any value in
     * this hashtable.
     */
    public synchronized int[] get(int key) {
        if (count > 0) {
            int index = (key & 0x7FFFFFFF) % table.length;
            for (IndexNode e = table[index]; e != null; e = e.parent) {
                if ((e.key == key)) {
                    return e.values;
                }
            }
        }
        return null;
    }

    /**
     * Removes the key (and its corresponding value) from this
     * hashtable. If the key is not in this table, nothing happens.
     *
     * @param key the key that needs to be removed.
     * @return the value to which the key had been mapped in this hashtable,
     * or <code>null</code> if the key did not have a mapping.
     */
    public synchronized int[] remove(int key) {

        int index = (key & 0x7FFFFFFF) % table.length;

        for (IndexNode e = table[index], prev = null; e != null; prev = e, e = e.parent) {
            if ((e.key == key)) {
                if (prev != null) {
                    prev.parent = e.parent;
                } else {
                    table[index] = e.parent;
                }

                count--;

                return e.values;
            }
        }
        return null;
    }

    public synchronized int[] keys() {
        // The array is sized by count and filled in bucket order, not key order.
        int[] keySet = new int[count];
        if (count > 0) {
            for (int j = 0, i = 0; i < table.length; i++) {
                for (IndexNode e = table[i]; e != null; e = e.parent) {
                    keySet[j++] = e.key;
                }
            }
        }
        return keySet;
    }
}
