package com.dorlafen.sql;

/**
 * Describes a filter expression whose column an index may serve (AbstractTable.getFilterParam):
 * the row the columns of an index key or FOR expression read.
 */
public class FilterSpec {

    /** The row writer of the index set, or null when the expressions are only checked. */
    public final Cursor row;

    /** Whether the columns read the fields as the keys of an index do (getFilterParam's n is 1). */
    public boolean indexKey;

    public FilterSpec(Cursor row) {
        // The row is fixed for the spec's life; only indexKey changes, between binding a key and
        // binding its filter.
        this.row = row;
    }
}
