package com.dorlafen.global;

import java.sql.SQLException;

/**
 * Abstract base class for all object lists. The size of an object list is the number of elements it contains.
 */
public abstract class AbstractObjectList {

    protected transient int count;
    /**
     * The cursor ranges from -1 before the first element to size after the last.
     */
    private transient int cursor = -1;

    // public interface for all collections
    public final int getSize() {
        return count;
    }

    /**
     * Same as getSize.
     */
    public final int size() {
        return count;
    }

    /**
     * Same as getSize.
     */
    public final int getCount() {
        return count;
    }

    public final boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    public abstract Object clone();

    /**
     * Returns an array containing all of the elements in this list in the correct order.
     *
     * @return Object[] the array which is to contain the list
     */
    public abstract Object[] toArray();

    /**
     * Copies the elements into a, which must hold at least getSize() of them.
     */
    public abstract void copyInto(Object[] a);

    public abstract void add(Object o);

    public abstract void clear();

    // additional methods depending on the collection type and use
    public abstract Object get(int i);

    /**
     * Same as get.
     */
    public final Object get2(int i) {
        return get(i);
    }

    public abstract Object set(int i, Object o);

    public abstract void insert(int i, Object o);

    public abstract void insertAt(int i, Object o);

    public abstract Object removeAt(int i);

    public abstract void deleteAt(int i);

    public abstract boolean removeObject(Object o);

    public abstract int indexOf(Object o);

    public abstract int lastIndexOf(Object o);

    // scroll methods
    public void resetCursor() {
        cursor = -1;
    }

    public void markCursor() {
        cursor = getSize();
    }

    public boolean moveCursor(int direction) {

        // Stepping out of range pins the cursor just outside the ends, so moving back in direction
        // reaches the first or last element again.
        cursor += direction;

        if (cursor >= 0 && cursor < getSize()) {
            return true;
        }
        if (cursor < 0) {
            cursor = -1;
        } else {
            cursor = getSize();
        }

        return false;
    }

    public Object current() {
        // The cursor is not checked, so calling this while it is outside the range passes an
        // invalid index to get.
        return get(cursor);
    }

    public void insertSorted(Object o, String name) throws SQLException {

        // A negative result encodes the insert point as -(point+1), e.g. -3 means position 2;
        // found values are not inserted again.
        int i = ArrayUtil.binarySearch(this, 0, getSize(), o, name);

        if (i < 0) {
            insertAt(-(i + 1), o);
        }
    }
}
