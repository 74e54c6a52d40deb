package com.dorlafen.global;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

/**
 * A growable array list with collation-aware set operations. elements is transient, so only the
 * first count slots are serialized, by writeObject and readObject.
 */
public class ObjectList extends AbstractObjectList implements Cloneable, Serializable {

    public static ObjectList ofSize(int size) {
        ObjectList list = new ObjectList(size);

        // Every slot starts out null and counts as present.
        list.count = size;

        return list;
    }

    protected transient Object[] elements;

    /** An element of the kind the list holds; toArray returns an array of its class. */
    protected transient Object prototype;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int initialCapacity) {
        elements = new Object[initialCapacity];
    }

    public int indexOf(Object obj) {
        for (int i = 0; i < count; ++i) {
            // WeakReference elements are compared by their referent, not by the reference.
            if (ValueConverter.valuesEqual(((elements[i] instanceof WeakReference) ? ((WeakReference) elements[i]).get() : elements[i]), obj)) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(Object obj) {
        for (int i = count - 1; i >= 0; --i) {
            if (ValueConverter.valuesEqual(obj, elements[i])) {
                return i;
            }
        }
        return -1;
    }

    public Object clone() {
        // A shallow copy sized to count. An empty list gets a zero-length array and grows on its
        // first add.
        ObjectList list = new ObjectList(count);
        System.arraycopy(elements, 0, list.elements, 0, count);
        list.count = count;
        return list;
    }


    public void setPrototype(Object prototype) {
        this.prototype = prototype;
    }

    public Object[] toArray() {
        Object[] result = prototype == null ? new Object[count]
                : (Object[]) java.lang.reflect.Array.newInstance(prototype.getClass(), count);
        copyInto(result);
        return result;
    }

    /**
     * fill in the existing array with elements of this list.
     */
    public void copyInto(Object[] result) {
        // result must hold at least count elements.
        System.arraycopy(elements, 0, result, 0, count);
    }

    public void add(Object obj) {
        ensureCapacity(count + 1);
        elements[count++] = obj;
    }

    public void addRepeated(int n, Object obj) {
        if (n > 0) {
            ensureCapacity(count + n);
            for (int i = 0; i < n; ++i) {
                elements[count++] = obj;
            }
        }
    }

    public void addRange(ObjectList list, int index, int range) {
        // The range is clipped to what the source has past index. With count 5, index 3 and range
        // 10, it copies 2.
        if (range > (list.count - index)) {
            range = list.count - index;
        }

        insertArray(count, list.elements, index, range);
    }

    public void addAll(ObjectList another) {
        insertArray(count, another.elements, 0, another.count);
    }
    
    public void append(ObjectList another) {
        insertArray(count, another.elements, 0, another.count);
    }

    public void addArray(Object[] array, int offset) {
        // Copies from offset up to the end of the array.
        insertArray(count, array, offset, array.length - offset);
    }

    /**
     * Insert an array of objects into the list.
     */
    public void insertArray(int pos, Object[] array, int arrayOffset, int len) {
        // pos may equal count, which appends.
        if (pos > count || pos < 0)
            throw new IndexOutOfBoundsException("Index: " + pos + ", Size: " + count);
        ensureCapacity(count + len);

        // The tail moves right before the new elements are copied into the gap.
        System.arraycopy(elements, pos, elements, pos + len, (count - pos));
        System.arraycopy(array, arrayOffset, elements, pos, len);
        count += len;
    }

    public void insertAt(int index, Object obj) {
        if (index > count || index < 0)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
        ensureCapacity(count + 1);

        System.arraycopy(elements, index, elements, index + 1, (count - index));
        elements[index] = obj;
        ++count;
    }

    public Object removeAt(int index) {
        checkIndex(index);
        Object oldValue = elements[index];
        int numMoved = count - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        // The freed slot is nulled so the list no longer holds on to the old value.
        elements[--count] = null;
        return oldValue;
    }

    public void deleteAt(int index) {
        checkIndex(index);
        int numMoved = count - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        elements[--count] = null;
    }

    public boolean removeObject(Object obj) {
        int index = indexOf(obj);
        if (index < 0) return false;
        deleteAt(index);
        return true;
    }

    public void clear() {
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                elements[i] = null;
            }
            count = 0;
        }
    }

    private void checkIndex(int index) {
        if ((index >= count) || (index < 0))
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
    }

    /**
     * Ensures that this list can hold at least the specified number of
     * elements.
     *
     * @param minCapacity the desired minimum number of elements.
     */
    protected void ensureCapacity(int minCapacity) {
        if (minCapacity > elements.length) {
            // Grows by half plus one, so 10 becomes 16. A larger request wins, and from 0 the new
            // capacity is 1.
            int newCapacity = elements.length * 3 / 2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            elements = ArrayUtil.resize(elements, 0, count, newCapacity);
        }
    }

    /*
    ** Serialization
    */

    /**
     * Serializable write method.
     *
     * @param out object output stream
     * @exception IOException error writing out
     */
    private synchronized void writeObject(ObjectOutputStream out)
            throws IOException {

        // Only count elements are written, not the spare capacity. readObject allocates exactly
        // count slots.
        out.writeInt(count);

        // Write the values.
        for (int i = 0; i < count; i++) {
            out.writeObject(elements[i]);
        }
    }

    /**
     * Serializable read method.
     *
     * @param in object input stream
     * @exception IOException error reading from the in-stream
     * @exception ClassNotFoundException class serializable not found
     */
    private synchronized void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {

        count = in.readInt();
        elements = new Object[count];

        // Read in the values
        for (int i = 0; i < count; i++) {
            elements[i] = in.readObject();
        }
    }

    /**
     * Add all the elements in <code>source</code> into this list. The
     * elements are added if they are not already in the list, as determined
     * by the given collation.
     */
    public void addAllUnique(boolean sorted, ObjectList source,
                             String collationName) throws SQLException {
        if (sorted) {
            removeDuplicates(collationName);
        }
        for (int i = 0; i < source.count; ++i) {
            // binarySearch assumes the list is sorted under collationName. Inserting at -1 - pos
            // keeps it sorted, and values already present, including repeats within source, are
            // skipped.
            int pos = binarySearch(source.elements[i], collationName);
            if (pos < 0)
                insertAt(-1 - pos, source.elements[i]);
        }
    }

    /**
     * Replace the contents of this list with its elements that are found in
     * <code>source</code>, followed by the elements of <code>source</code>
     * that are found in the original contents, as determined by a given
     * collation.
     */
    public void symmetricDifference(ObjectList source, String collationName) {
        // Matches are appended after the original size, then the original prefix is removed.
        // findIndex is linear, so neither list needs to be sorted.
        int size = count;
        for (int i = 0; i < size; ++i) {
            if (findIndex(source.elements, 0, source.count, elements[i],
                collationName) >= 0)
                add(elements[i]);
        }
        for (int i = 0; i < source.count; ++i) {
            if (findIndex(elements, 0, size, source.elements[i], collationName)
                >= 0)
                add(source.elements[i]);
        }
        removeRange(0, size);
    }

    /**
     * Intersect this list with the source list.
     *
     * @param sorted
     *            if true, duplicates are first removed from this list.
     * @param source
     *            the other list.
     * @param collationName
     *            Collation for comparing elements
     */
    public void intersect(boolean sorted, ObjectList source,
                          String collationName) throws SQLException {
        if (sorted)
            removeDuplicates(collationName);

        int size = count;
        // found marks the positions in this list that some source element matched. That search
        // needs this list sorted, and each element is kept at most once however often it matched.
        boolean found[] = new boolean[size];
        for (int i = 0; i < source.count; ++i) {
            int pos = ArrayUtil.binarySearch(elements, 0, size, source.elements[i],
                collationName);
            if (pos >= 0)
                found[pos] = true;
        }
        for (int i = 0; i < size; ++i) {
            if (found[i])
                add(elements[i]);
        }
        removeRange(0, size);
    }

    /**
     * Remove from this list all of elements elements in <code>source</code>.
     * The equality test between elements is done as determined by the
     * collation.
     */
    public void removeAll(ObjectList source, String collationName) {
        int dest = 0;
        for (int i = 0; i < count; ++i) {
            if (findIndex(source.elements, 0, source.count, elements[i],
                collationName) < 0)
                elements[dest++] = elements[i];
        }
        removeRange(dest, count);
    }

    /**
     * Keep only the elements of this list that are not found in the source
     * list.
     *
     * @param sorted
     *            if true, duplicates are first removed from this list.
     * @param source
     *            the other list.
     * @param collationName
     *            collation used to compare elements.
     */
    public void retainAll(boolean sorted, ObjectList source,
                          String collationName) throws SQLException {
        if (sorted)
            removeDuplicates(collationName);
        int size = count;
        boolean found[] = new boolean[size];
        for (int i = 0; i < source.count; ++i) {
            int pos = ArrayUtil.binarySearch(elements, 0, size, source.elements[i],
                collationName);
            if (pos >= 0)
                found[pos] = true;
        }
        for (int i = 0; i < size; ++i) {
            if (!found[i])
                add(elements[i]);
        }
        removeRange(0, size);
    }

    /**
     * Remove any duplicates from this list.
     */
    public void removeDuplicates(String collationName) throws SQLException {
        int size = count;
        for (int i = 0; i < size; ++i) {
            // Builds a sorted, duplicate-free copy after index size, searching only that appended
            // part, then drops the original prefix. For example, [b, a, b] becomes [a, b], sorted
            // whatever the input order.
            int pos = ArrayUtil.binarySearch(elements, size, count - size, elements[i],
                collationName);
            if (pos < 0)
                insertAt(-1 - pos, elements[i]);
        }
        removeRange(0, size);
    }

    private static final int findIndex(Object[] arr, int start, int len,
                                       Object key, String collationName) {
        for (int i = start, len1 = start + len; i < len1; ++i) {
            try {
                // A comparison that throws counts as no match.
                int res = ArrayUtil.compare(arr[i], key, collationName);
                if (res == 0)
                    return i;
            } catch (SQLException se) {
            }
        }
        return -1;
    }

    public void removeRange(int start, int end) {
        // end is exclusive. With count 7, removeRange(2, 5) moves the 2 tail elements to indexes
        // 2..3, nulls the rest and leaves count at 4.
        int newSize = count - end;
        System.arraycopy(elements, end, elements, start, newSize);
        for (newSize = count - (end - start); count != newSize;)
            elements[--count] = null;
    }

    public static final ObjectList[] createArray(int len, int capacity) {
        ObjectList[] ret = new ObjectList[len];
        for (int i = 0; i < len; ++i) {
            ret[i] = new ObjectList(capacity);
        }
        return ret;
    }

    // Sort by the given field indexes and collation, ascending.
    public void sort(int[] sortOrder, String collationName) throws SQLException {
        // A new boolean array is all false, so every field sorts ascending.
        boolean desc[] = new boolean[sortOrder.length];
        sortDirected(sortOrder, desc, collationName);
    }

    // Sort by the given field indexes, directions and collation.
    public void sortDirected(int[] sortOrder, boolean[] descDirs, String collationName) throws SQLException {
        ArrayUtil.sort(elements, 0, count, sortOrder, descDirs, collationName);
    }

    // Binary search given key, collation.
    public int binarySearch(Object key, String collationName) throws SQLException {
        return ArrayUtil.binarySearch(elements, 0, count, key, collationName);
    }

    protected void swap(int i, int j) {
        Object t = elements[i];
        elements[i] = elements[j];
        elements[j] = t;
    }

    protected int compareElements(int i, int j, String collationName) throws SQLException {
        return ArrayUtil.compare(elements[i], elements[j], collationName);
    }

    public int compareToValue(int i, Object val, String collationName) throws SQLException {
        return ArrayUtil.compare(elements[i], val, collationName);
    }

    protected int compareWithOrder(int i, int j, int[] sortOrder, boolean[] descDirs, String collationName) throws SQLException {
        return ArrayUtil.compareRows(elements[i], elements[j], sortOrder, descDirs, collationName);
    }

    protected int compareWithValueOrder(int i, Object obj, int[] sortOrder, boolean[] descDirs, String collationName) throws SQLException {
        return ArrayUtil.compareRows(elements[i], obj, sortOrder, descDirs, collationName);
    }

    public Object get(int index) {
        checkIndex(index);
        return elements[index];
    }

    /**
     * Overwrites an existing slot without shifting anything, so index must be below count.
     */
    public void insert(int index, Object value) {
        checkIndex(index);
        elements[index] = value;
    }

    public Object set(int index, Object element) {
        checkIndex(index);

        Object oldValue = elements[index];
        elements[index] = element;
        return oldValue;
    }
    
    
}
