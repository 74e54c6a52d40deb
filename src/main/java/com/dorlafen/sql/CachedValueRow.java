package com.dorlafen.sql;

/**
 * Listener of a row buffer (ResultTable): told when the values cached for a buffer row become
 * stale or when a row moves to another slot.
 */
public interface CachedValueRow {

    /** The cached values of that buffer row are stale. */
    void invalidate(int row);

    /** The row at that slot was replaced by a copied row. */
    void onRowChanged(int row);

    /** The current row is now at that slot. */
    void setIndex(int row);
}
