package com.dorlafen.sql;

import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.ObjectList;

/**
 * Keeps the images that rows of a table had before they changed, for the repeatable-read cursors
 * (FilteredJdbcRowSet) that were open when the change happened.
 */
class StatementPool {

    protected final AbstractCacheTable table;

    /**
     * Old record images (RecordImage) by row number.
     */
    protected CompactHashMap cache = new CompactHashMap();

    /**
     * Images of rows the cursors still see that are no longer in the table.
     */
    protected ObjectList inUse = new ObjectList();

    StatementPool(AbstractCacheTable table) {
        this.table = table;
    }

    /**
     * Whether no image is kept.
     */
    boolean isIdle() {
        throw new UnsupportedOperationException("step 7: repeatable-read row images");
    }

    /**
     * The row count the cursors saw.
     */
    int getMaxSize() {
        throw new UnsupportedOperationException("step 7: repeatable-read row images");
    }

    /**
     * Registers a cursor that reads through this pool.
     */
    void addPending(FilteredJdbcRowSet cursor) {
        throw new UnsupportedOperationException("step 7: repeatable-read row images");
    }

    /**
     * The cursor no longer reads through this pool.
     */
    void finishRequest(FilteredJdbcRowSet cursor) {
        throw new UnsupportedOperationException("step 7: repeatable-read row images");
    }

    /**
     * Keeps the image a row had before its first change.
     */
    void retain(RecordImage image) {
        throw new UnsupportedOperationException("step 7: repeatable-read row images");
    }
}
