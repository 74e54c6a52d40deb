package com.dorlafen.global;

/**
 * Hash map from int keys to int values, chained over IntNode (the value is kept in its count
 * field). A missing key reads as Integer.MIN_VALUE.
 */
public class ColumnIndexMap {

    protected transient IntNode[] table;
    protected transient int count;
    private int threshold;
    private static final float LOAD_FACTOR = 0.75F;

    /**
     * A negative capacity falls back to 11 and zero becomes 1, as in CompactHashMap.
     */
    public ColumnIndexMap(int initialCapacity) {
        if (initialCapacity < 0) {
            initialCapacity = 11;
        }
        else if (initialCapacity == 0) {
            // A zero length would make the modulo in put divide by zero.
            initialCapacity = 1;
        }
        table = new IntNode[initialCapacity];
        // Capacity 11 gives threshold 8; capacity 1 gives 0, so the first put already grows the
        // table to 3.
        threshold = (int) (initialCapacity * LOAD_FACTOR);
    }

    /**
     * number of keys
     */
    public synchronized int size() {
        return count;
    }

    /**
     * Grows to 2n + 1 and relinks every entry into its new bucket.
     */
    private void rehash() {
        IntNode[] oldTable = table;
        int newTableSize = oldTable.length * 2 + 1;
        IntNode[] newTable = new IntNode[newTableSize];
        threshold = (int) (newTableSize * LOAD_FACTOR);
        table = newTable;
        // Relinking at the head reverses each chain. Bucket order carries no meaning, but the
        // order of keys() changes with it.
        for (int i = oldTable.length; i-- > 0;) {
            IntNode e = oldTable[i];
            while (e != null) {
                IntNode next = e;
                e = e.next;
                // The mask clears the sign bit so negative keys give a valid index: key -1 gives
                // 2147483647 % 11 = 1.
                int hashIndex = (next.key & 0x7FFFFFFF) % newTableSize;
                next.next = newTable[hashIndex];
                newTable[hashIndex] = next;
            }
        }
    }

    /**
     * @return the old value, or Integer.MIN_VALUE if the key was new
     */
    public synchronized int put(int key, int value) {
        int hashIndex = (key & 0x7FFFFFFF) % table.length;
        for (IntNode e = table[hashIndex]; e != null; e = e.next) {
            if (e.key == key) {
                int old = e.count;
                e.count = value;
                return old;
            }
        }
        // Only a new key can grow the table. It grows before the node is linked, so the index is
        // computed again for the new length.
        if (count >= threshold) {
            rehash();
            hashIndex = (key & 0x7FFFFFFF) % table.length;
        }
        table[hashIndex] = new IntNode(key, value, table[hashIndex]);
        ++count;
        return Integer.MIN_VALUE;
    }

    /**
     * @return the value of the key, or Integer.MIN_VALUE if the key does not exist
     */
    public synchronized int get(int key) {
        // An empty map answers without hashing.
        if (count > 0) {
            int hashIndex = (key & 0x7FFFFFFF) % table.length;
            for (IntNode e = table[hashIndex]; e != null; e = e.next) {
                if (e.key == key) {
                    return e.count;
                }
            }
        }
        // A stored Integer.MIN_VALUE reads the same as a missing key.
        return Integer.MIN_VALUE;
    }

    /**
     * @return the value the key had, or Integer.MIN_VALUE if the key does not exist
     */
    public synchronized int remove(int key) {
        if (count > 0) {
            int hashIndex = (key & 0x7FFFFFFF) % table.length;
            IntNode p = null;
            // p trails e so a match can be unlinked from its predecessor or from the bucket head.
            for (IntNode e = table[hashIndex]; e != null; p = e, e = e.next) {
                if (e.key == key) {
                    if (p != null) {
                        p.next = e.next;
                    }
                    else {
                        table[hashIndex] = e.next;
                    }
                    --count;
                    return e.count;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    public synchronized void clear() {
        // Clearing keeps the table length and threshold, so a map that grew stays that size.
        if (count > 0) {
            for (int i = table.length; --i >= 0;) {
                table[i] = null;
            }
            count = 0;
        }
    }

    /**
     * Keys in bucket order; values() walks the same order, so positions line up.
     */
    public synchronized int[] keys() {
        int[] ret = new int[count];
        for (int i = 0, n = 0; i < table.length; i++) {
            for (IntNode e = table[i]; e != null; e = e.next) {
                ret[n++] = e.key;
            }
        }
        return ret;
    }

    /**
     * Matches keys() position by position only if no put or remove runs between the two calls;
     * each call holds the lock on its own.
     */
    public synchronized int[] values() {
        int[] ret = new int[count];
        for (int i = 0, n = 0; i < table.length; i++) {
            for (IntNode e = table[i]; e != null; e = e.next) {
                ret[n++] = e.count;
            }
        }
        return ret;
    }
}
