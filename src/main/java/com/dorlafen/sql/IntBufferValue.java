package com.dorlafen.sql;

import com.dorlafen.global.BitVector;
import com.dorlafen.global.IntList;

/**
 * Holds a value together with a set of int ids kept as a bitmap sized by size.
 */
public class IntBufferValue
        extends SortableValue {
    BitVector buffer;

    /**
     * Every id in set.list is copied into the bitmap; the order of the loop does not change the
     * result.
     */
    public IntBufferValue(Tuple set, int size) {
        super(set.value);
        buffer = new BitVector(size);
        IntList list = set.list;
        for (int i = list.size() - 1; i >= 0; --i) {
            buffer.set(list.lookup(i));
        }
    }

    public IntBufferValue(Object value, int init, int size) {
        super(value);
        buffer = new BitVector(size);
        buffer.set(init);
    }

    public void add(int xid) {
        buffer.set(xid);
    }

    /**
     * In spite of its name, this removes xid from the set.
     */
    public void setPosition(int xid) {
        buffer.clear(xid);
    }

    // Any value that is not an IntBufferValue is expected to be a Tuple.
    public static final void appendTo(BitVector bv, SortableValue valx) {
        if (valx instanceof IntBufferValue) {
            bv.orWith(((IntBufferValue) valx).buffer);
        } else {
            Tuple list = (Tuple) valx;
            bv.addAll(list.list);
        }
    }

    /**
     * Sets in bv the first id of either form: forFirst for a bitmap, setFirstFrom for a Tuple
     * list.
     */
    public static final void loadFrom(final BitVector bv, final SortableValue valx) {
        if (valx instanceof IntBufferValue) {
            ((IntBufferValue) valx).buffer.forFirst(bv);
        } else {
            // Any other value must be a Tuple, or this cast throws ClassCastException.
            Tuple set = (Tuple) valx;
            bv.setFirstFrom(set.list);
        }
    }
}
