package com.dorlafen.global;

/**
 * Growable list of long values, e.g. row ids or the (offset, length) pairs of a byte range map.
 */
public class IndexSchema {
    private long[] values;
    private int count = 0;

    public IndexSchema(int capacity) {
        values = new long[capacity > 0 ? capacity : 1];
    }

    /** A copy of the other list, so changes to one do not reach the other. */
    public IndexSchema(IndexSchema other) {
        values = other.toLongArray();
        count = values.length;
        if (values.length == 0) values = new long[1];
    }

    public int size() {
        return count;
    }

    public long get(int index) {
        checkIndex(index);
        return values[index];
    }

    public void set(int index, long value) {
        checkIndex(index);
        values[index] = value;
    }

    /** Appends a value, growing the backing array by half when it is full. */
    public void add(long value) {
        if (count == values.length) {
            long[] grown = new long[values.length + (values.length >> 1) + 1];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    /** The backing array; only the first size() values are in use. */
    public long[] getArray() {
        return values;
    }

    /** A new array holding exactly the values of the list. */
    public long[] toLongArray() {
        long[] result = new long[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= count)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
    }
}
