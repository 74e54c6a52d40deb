package com.dorlafen.sql;

import com.dorlafen.util.RowTable;

import java.sql.SQLException;

/**
 * Builds the row-number ranges that a condition on the row id selects (AbstractTable.buildCondition):
 * the range arithmetic of IntScopeList, under the names AbstractTable uses.
 */
final class RangeBuilder {

    private RangeBuilder() {
    }

    /**
     * The ranges inside [first, last] that satisfy "rowid op value".
     */
    static RowTable scopeWith(int first, int last, int op, int value) throws SQLException {
        return IntScopeList.scopeWith(first, last, op, value);
    }

    /**
     * The ranges inside [first, last] of the listed row ids.
     */
    static RowTable scopeWith(int first, int last, int op, int[] values) throws SQLException {
        return IntScopeList.calculateScope(first, last, op, values);
    }

    /**
     * The range inside [first, last] between low and high.
     */
    static RowTable scopeWithPair(int first, int last, int op, int low, int high) throws SQLException {
        return IntScopeList.scopeWithPair(first, last, op, low, high);
    }

    /**
     * The row set of the ranges, cached under name.
     */
    static FieldDescriptor create(String name, RowTable ranges) {
        return IntScopeList.create(name, ranges);
    }
}
