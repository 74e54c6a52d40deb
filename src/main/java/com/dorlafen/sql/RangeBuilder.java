package com.dorlafen.sql;

import com.dorlafen.util.RowTable;

/**
 * Builds the row-number ranges that a condition on the row id selects (AbstractTable.buildCondition).
 */
final class RangeBuilder {

    private RangeBuilder() {
    }

    /**
     * The ranges inside [first, last] that satisfy "rowid op value".
     */
    static RowTable scopeWith(int first, int last, int op, int value) {
        throw new UnsupportedOperationException("step 8: row id ranges");
    }

    /**
     * The ranges inside [first, last] of the listed row ids.
     */
    static RowTable scopeWith(int first, int last, int op, int[] values) {
        throw new UnsupportedOperationException("step 8: row id ranges");
    }

    /**
     * The range inside [first, last] between low and high.
     */
    static RowTable scopeWithPair(int first, int last, int op, int low, int high) {
        throw new UnsupportedOperationException("step 8: row id ranges");
    }

    /**
     * The row set of the ranges, cached under name.
     */
    static FieldDescriptor create(String name, RowTable ranges) {
        throw new UnsupportedOperationException("step 8: row id ranges");
    }
}
