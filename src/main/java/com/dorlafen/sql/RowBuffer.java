/*
 * Row-id list descriptor backed by an IntList, built from a list or by decoding each entry of a
 * ByteListDescriptor. The static merge helpers intersect or filter it with another buffer, a
 * bitmap set or a range scope and return a new buffer. A key-to-position map is built lazily on
 * demand.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ColumnIndexMap;
import com.dorlafen.global.IntList;

public class RowBuffer extends FieldDescriptor {
    public static final RowBuffer of(String name) {
        return new RowBuffer(name, new IntList(0), 0);
    }

    /** Lazily built index of the values. */
    transient volatile ColumnIndexMap cachedIndex;
    protected IntList values;

    protected ColumnIndexMap getCachedIndex() {
        // Double-checked locking on the volatile field builds the map at most once; nothing here
        // rebuilds it afterwards.
        if (cachedIndex == null)
            synchronized (this) {
                if (cachedIndex == null)
                    cachedIndex = values.toIndexMap();
            }
        return cachedIndex;
    }

    protected int getValueAt(int i) {
        return values.lookup(i);
    }

    public RowBuffer(String name, IntList vt, int index) {
        super(name, index, vt.size());
        this.values = vt;
    }

    public RowBuffer(ByteListDescriptor ci) {
        super(ci.name, ci.index, ci.getElementCount());
        // Holding ci's lock keeps its element count and entries consistent while they are read.
        synchronized (ci) {
            values = new IntList(ci.getElementCount());
            for (int i = 0; i < ci.getElementCount(); i++) {
                values.add(ByteCodec.decodeByte(ci.typeDesc.get(i)));
            }
        }
    }

    @Override
    public int getElementCount() {
        return values.size();
    }

    /**
     * Byte length of the backing int array.
     */
    @Override
    public int getByteLength() {
        // Counts the array's full length at four bytes per int, so a 10-slot array gives 40 bytes.
        return (values.elements().length) << 2;
    }

    protected int getIntValue() {
        return values.lookup(index);
    }

    @Override
    public RowCursor getElement(int rowList) {
        return new IntListValue(values, true, computeCode(this, rowList));
    }

    protected static final RowBuffer mergeWithRows(String name, RowBuffer i1, RowBuffer i2) {
        // The result's index comes from the first operand; mergeFromBlock instead takes it from
        // the block.
        return new RowBuffer(name, IntList.intersection(i1.values, i2.values), i1.index);
    }

    protected static final RowBuffer mergeWithSet(String name, RowBuffer in, BitmapRowSet b) {
        return new RowBuffer(name, IntList.retainMatching(in.values, b.bitmap.getWords()), in.index);
    }

    protected static final RowBuffer mergeWithBlock(String name, RowBuffer in, IntScopeList bi) {
        return new RowBuffer(name, RangeSet.filterByRangeSet(in.values, bi.scope), in.index);
    }

    protected static final RowBuffer mergeFromBlock(String name, IntScopeList bi, RowBuffer in) {
        return new RowBuffer(name, RangeSet.filterByList(bi.scope, in.values), bi.index);
    }

    protected void fillList(IntList inSet) {
        inSet.addAll(values);
    }
}
