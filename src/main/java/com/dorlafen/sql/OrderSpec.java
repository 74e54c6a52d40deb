package com.dorlafen.sql;

/**
 * The ORDER BY of a query. A result row holds the select values followed by the values of
 * keyColumns, the sort keys that are not in the select list; those are dropped once the rows are
 * sorted.
 */
class OrderSpec {
    /**
     * The positions of the sort keys in a result row, or null without ORDER BY.
     */
    protected int[] columnIndexes;

    /**
     * Per sort key, true for DESC.
     */
    protected boolean[] keyOrder;

    /**
     * The sort key expressions appended to each row, or null when every key is a select value.
     */
    protected Object[] keyColumns;

    /**
     * The arrays are kept, not copied. columnIndexes and keyOrder hold one entry per sort key, in
     * the same order.
     */
    protected OrderSpec(int[] columnIndexes, boolean[] keyOrder, Object[] keyColumns) {
        this.columnIndexes = columnIndexes;
        this.keyOrder = keyOrder;
        this.keyColumns = keyColumns;
    }
}
