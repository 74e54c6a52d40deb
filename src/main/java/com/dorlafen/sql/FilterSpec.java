package com.dorlafen.sql;

/**
 * Describes a filter expression whose column an index may serve (AbstractTable.getFilterParam):
 * the row the columns of an index key or FOR expression read.
 */
public class FilterSpec {

    /** The row writer of the index set, or null when the expressions are only checked. */
    public final Cursor row;

    public FilterSpec(Cursor row) {
        this.row = row;
    }
}
