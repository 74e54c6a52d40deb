/*
 * Keeps a growable list of ints in an array whose first size slots hold the values, with any slots
 * beyond that as spare capacity. Most instance methods lock on the list itself, and every method
 * that adds values goes through ensureCapacity before shifting or writing. The static helpers
 * build arrays of lists, intersect two lists by sorting a copy of one and binary-searching it, and
 * filter a sequence against a bit set.
 */
package com.dorlafen.global;

public class IntList implements IntSequence {

    /**
     * Count of used slots; elements.length is the capacity and is kept at least this large.
     */
    private transient int size;
    private transient int[] elements;

    public int size() {
        return size;
    }

    /**
     * Returns the backing array itself, including any slots past size.
     */
    public int[] elements() {
        return elements;
    }

    public IntList() {
        this(16);
    }

    public IntList(int cap) {
        elements = new int[cap];
    }

    public IntList(IntList list) {

        // Locking the source keeps its size and contents consistent with its synchronized
        // mutators; the copy is exactly size long, with no spare capacity.
        synchronized (list) {
            size = list.size;
            elements = new int[size];
            System.arraycopy(list.elements, 0, elements, 0, size);
        }
    }

    public static final IntList[] createArray(int length, int cap) {

        IntList[] array = new IntList[length];

        for (int i = 0; i < length; i++) {
            array[i] = new IntList(cap);
        }

        return array;
    }

    public static final int[][] toArrays(IntList[] array) {

        int[][] newarray = new int[array.length][];

        for (int i = 0; i < array.length; i++) {
            // Null or empty lists leave a null entry in the result rather than an empty array.
            if (array[i] == null || array[i].size() <= 0) {
                continue;
            }
            else {
                newarray[i] = array[i].toArray();
            }
        }

        return newarray;
    }

    public synchronized int[] toArray() {
        return ArrayUtil.copyRange(elements, 0, size);
    }

    public synchronized int lookup(int i) {

        checkIndex(i);

        return elements[i];
    }

    private void checkIndex(int index) {

        // Checked against size, not capacity, so spare slots beyond size count as out of range.
        if (index >= size || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
    }

    /**
     * 在末尾添加int类型的值
     * Add value
     * @param value
     */
    public synchronized void add(int value) {

        ensureCapacity(size + 1);

        elements[size++] = value;
    }

    public synchronized void insert(int index, int value) {

        ensureCapacity(size + 1);

        // Moves the tail right by one to open the slot at index.
        System.arraycopy(elements, index, elements, index + 1, size - index);

        elements[index] = value;

        size++;
    }

    public synchronized void set(int index, int value) {
        elements[index] = value;
    }

    public void visitFirst(IndexProcedure p) {

        if (size() > 0) {
            p.add(lookup(0));
        }
    }

    public void addFirstFrom(IntList list) {

        if (list.size() > 0) {
            add(list.lookup(0));
        }
    }

    public synchronized void addAll(IntList list) {
        // Copies only the first size values of the other list, ignoring its spare capacity.
        insertRange(size, list.elements, 0, list.size);
    }

    public void insertAll(int index, IntList list) {
        insertRange(index, list.elements, 0, list.size);
    }

    public synchronized void addArray(int[] other) {
        insertRange(size, other, 0, other.length);
    }

    /** 添加数据
     * @param index 插入位置
     * @param other 插入的数据
     * @param position other插入的始位置
     * @param length 拷贝的长度
     */
    public synchronized void insertRange(int index, int[] other, int position, int length) {

        // An index equal to size is accepted and appends the range at the end.
        if (index > size || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }

        ensureCapacity(size + length);

        // Example: with size 3, index 1 and length 2, slots 1..2 move to 3..4, other is then
        // written into slots 1..2, and size becomes 5.
        System.arraycopy(elements, index, elements, index + length, size - index);

        System.arraycopy(other, position, elements, index, length);

        size += length;
    }

    public synchronized boolean removeValue(int value) {

        for (int i = 0; i < size; i++) {
            if (value == elements[i]) {
                removeAt(i);

                return true;
            }
        }

        return false;
    }

    public synchronized void removeAt(int index) {

        checkIndex(index);

        // Removing the last element gives numMoved 0, so nothing is shifted.
        int numMoved = size - index - 1;

        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }

        // The old last slot keeps its value but falls outside size.
        size--;
    }

    public synchronized void clear() {
        // Only the count is reset; the array and its capacity are kept for reuse.
        size = 0;
    }

    /** 技术要点：本质上 intList 的内存是个数组
     * @param minCap 最小的长度
     */
    private void ensureCapacity(int minCap) {

        int oldCap = elements.length;

        if (minCap > oldCap) {
            // Grows by about half: a capacity of 16 becomes 25, and a capacity of 0 becomes 1; if
            // that is still short of minCap, minCap is used.
            int newCap = (oldCap * 3) / 2 + 1;

            if (newCap < minCap) {
                newCap = minCap;
            }

            elements = ArrayUtil.copyResized(elements, 0, size, newCap);
        }
    }

    public synchronized boolean contains(int value) {
        return ArrayUtil.containsInRange(elements, 0, size, value);
    }

    public synchronized int indexOf(int value) {
        return ArrayUtil.indexOfInRange(elements, 0, size, value);
    }

    public synchronized void sort() {
        ArrayUtil.sortRange(elements, 0, size);
    }

    public synchronized void sortAll() {
        ArrayUtil.sortAllRange(elements, 0, size);
    }

    public synchronized int binarySearch(int value) {
        return ArrayUtil.binarySearch(elements, 0, size, value);
    }

    public synchronized int binarySearchRange(int value, int lo, int hi) {
        return ArrayUtil.binarySearch(elements, lo, hi, value);
    }

    /**
     * Sorts the list and removes repeated values.
     */
    public synchronized void removeAdjacentDuplicates() {

        ArrayUtil.sortAllRange(elements, 0, size);

        if (size > 1) {
            int l = elements[0];
            int j = 1;

            // A value is kept only when it differs from the last kept value, so only repeats that
            // sit next to each other go; the sort brings them together. Example: 3,1,3,2 sorts to
            // 1,2,3,3 and compacts to 1,2,3 with size 3.
            for (int i = 1; i < size; i++) {
                if (elements[i] != l) {
                    elements[j++] = elements[i];
                    l = elements[i];
                }
            }

            size = j;
        }
    }

    public static final IntList intersection(IntList a, IntList b) {

        // Starting capacity is a guess and may be 0; add grows the array as needed.
        IntList c = new IntList((a.size() + b.size()) / 5);

        // Copies and sorts the smaller list (a on a tie), then binary-searches it for each value
        // of the other list.
        if (a.size > b.size()) {
            IntList temp = new IntList(b);

            temp.sortAll();

            // Results keep the order of the scanned list, and a value repeated there is added once
            // for each repeat.
            for (int i = 0; i < a.size(); i++) {
                if (temp.binarySearch(a.lookup(i)) >= 0) {
                    c.add(a.lookup(i));
                }
            }
        }
        else {
            IntList temp = new IntList(a);

            temp.sortAll();

            for (int i = 0; i < b.size(); i++) {
                if (temp.binarySearch(b.lookup(i)) >= 0) {
                    c.add(b.lookup(i));
                }
            }
        }

        return c;
    }

    /**
     * retain the elements for which the bit is set
     *
     */
    public static final IntList retainMatching(IntSequence list, int[] bits) {

        IntList c = new IntList(list.size());

        for (int i = 0; i < list.size(); i++) {
            int index = list.lookup(i);

            // Each value is used as a bit position, and it is kept only when testBit returns 1 for
            // it.
            if (BitUtil.testBit(bits, index) == 1) {
                c.add(index);
            }
        }

        return c;
    }

    /**
     * returns the position map for this list
     *
     */
    public ColumnIndexMap toIndexMap() {

        ColumnIndexMap map = new ColumnIndexMap(size);

        for (int i = 0; i < size; i++) {
            // Maps each value to its position in the list.
            map.put(elements[i], i);
        }

        return map;
    }
}
