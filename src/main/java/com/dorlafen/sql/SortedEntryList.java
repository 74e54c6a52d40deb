package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

/**
 * The keys of an SortedIndex in ascending order, each a SortableValue (a Tuple, or an
 * IntBufferValue for a bitmap of rows) that carries the rows holding that key. The searches
 * return the position of a key, or -(insertion point + 1) when it is absent.
 */
class SortedEntryList {

    private final ObjectList entries = new ObjectList();

    public int size() {
        return entries.size();
    }

    public Object get(int i) {
        return entries.get(i);
    }

    public void clear() {
        entries.clear();
    }

    public int indexOf(Object key) {
        return indexOfFrom(0, key);
    }

    /** Binary search for key among the entries from position start on. */
    public int indexOfFrom(int start, Object key) {
        int low = start;
        int high = entries.size() - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint right even when low + high passes
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            int cmp = ((SortableValue) entries.get(mid)).compareTo(key);
            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid;
        }
        // low is the insertion point here, so the result is always negative. For example,
        // insertion point 0 gives -1 and insertion point 2 gives -3.
        return -(low + 1);
    }

    /** Adds row to the rows of key. */
    public void put(byte[] key, int row) {
        int i = indexOf(key);
        if (i >= 0)
            ((SortableValue) entries.get(i)).add(row);
        else
            entries.insertAt(-(i + 1), new Tuple(key, row));
    }

    /** Like put, but a new key keeps its rows in a bitmap of size bits. */
    public void putWithRange(byte[] key, int row, int size) {
        int i = indexOf(key);
        if (i >= 0)
            ((SortableValue) entries.get(i)).add(row);
        else
            entries.insertAt(-(i + 1), new IntBufferValue(key, row, size));
    }

    /** Takes row out of the rows of key, if the key is there. */
    public void replaceIfPresent(byte[] key, int row) {
        int i = indexOf(key);
        if (i >= 0)
            ((SortableValue) entries.get(i)).setPosition(row);
    }
}
