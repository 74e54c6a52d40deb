package com.dorlafen.global;

/**
 * Growable list of long values, e.g. row ids or the (offset, length) pairs of a byte range map.
 */
public class LongList {
    private long[] values;
    private int count = 0;

    public LongList(int capacity) {
        // A capacity of zero or less still gets one slot.
        values = new long[capacity > 0 ? capacity : 1];
    }

    /** A copy of the other list, so changes to one do not reach the other. */
    public LongList(LongList other) {
        // toLongArray returns exactly count values, so the copy has no spare slot; an empty copy
        // gets length 1, like the other constructor.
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
            // Lengths grow 4, 7, 11, 17: half the old length plus one is added each time.
            long[] grown = new long[values.length + (values.length >> 1) + 1];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    /** Inserts all values of the other list at index. */
    public void add(int index, LongList other) {
        if (index < 0 || index > count)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
        // Inserting always allocates exactly one spare slot beyond the new count.
        long[] grown = new long[count + other.count + 1];
        System.arraycopy(values, 0, grown, 0, index);
        System.arraycopy(other.values, 0, grown, index, other.count);
        System.arraycopy(values, index, grown, index + other.count, count - index);
        values = grown;
        count += other.count;
    }

    /** Removes the value at index. */
    public void remove(int index) {
        checkIndex(index);
        // Shifts the tail left by one; the freed last slot keeps its old value beyond count.
        System.arraycopy(values, index + 1, values, index, count - index - 1);
        count--;
    }

    /** Maps every value to its position. */
    public LongHashMap createCache() {
        LongHashMap map = new LongHashMap(count);
        for (int i = 0; i < count; i++)
            map.put(values[i], Integer.valueOf(i));
        return map;
    }

    /** The values of a that are also in b, in the order of a. */
    public static LongList merge(LongList a, LongList b) {
        // Sorting one copy of b makes each test a binary search. Duplicates in a are kept: a = [1,
        // 1, 2] and b = [1] give [1, 1].
        long[] sorted = b.toLongArray();
        java.util.Arrays.sort(sorted);
        // Only a starting size; duplicates in a can pass it, and add then grows the array.
        LongList c = new LongList(Math.min(a.count, b.count));
        for (int i = 0; i < a.count; i++)
            if (java.util.Arrays.binarySearch(sorted, a.values[i]) >= 0)
                c.add(a.values[i]);
        return c;
    }

    /** The values of a followed by the values of b that are not in a. */
    public static LongList union(LongList a, LongList b) {
        // Only a is searched, so repeats within b all go in: a = [1] and b = [2, 2] give [1, 2,
        // 2].
        long[] sorted = a.toLongArray();
        java.util.Arrays.sort(sorted);
        LongList c = new LongList(a);
        for (int i = 0; i < b.count; i++)
            if (java.util.Arrays.binarySearch(sorted, b.values[i]) < 0)
                c.add(b.values[i]);
        return c;
    }

    /** The backing array; only the first size() values are in use. */
    public long[] getArray() {
        // Writes through it reach the list until add grows and replaces the array.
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
