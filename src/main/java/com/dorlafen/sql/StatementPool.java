package com.dorlafen.sql;

import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.ObjectList;

import java.sql.SQLException;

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

    /**
     * The cursors that read through this pool.
     */
    private ObjectList cursors = new ObjectList();

    /**
     * The row count of the table when the first cursor came; -1 before.
     */
    private int maxSize = -1;

    StatementPool(AbstractCacheTable table) {
        this.table = table;
    }

    /**
     * Whether no image is kept.
     */
    boolean isIdle() {
        return cache.size() == 0;
    }

    /**
     * The row count the cursors saw.
     */
    int getMaxSize() {
        return maxSize;
    }

    /**
     * Registers a cursor that reads through this pool. The pool is made before the change that
     * makes it needed, so the table's row count is still the one the cursors saw.
     */
    void addPending(FilteredJdbcRowSet cursor) throws SQLException {
        // This one lock on cursors also guards maxSize, cache and inUse in every method.
        synchronized (cursors) {
            // Only the first cursor sets the count, so all cursors share the row count from before
            // the change.
            if (maxSize < 0) {
                maxSize = table.getLimit(false, 0);
            }
            cursors.add(cursor);
        }
    }

    /**
     * The cursor no longer reads through this pool; once none does, the pool stops observing the
     * table and drops its images.
     */
    void finishRequest(FilteredJdbcRowSet cursor) {
        synchronized (cursors) {
            cursors.removeObject(cursor);
            // With the last cursor gone, nothing can read the images, so they are dropped.
            if (cursors.size() == 0) {
                table.removeObserver(this);
                cache.clear();
                inUse.clear();
            }
        }
    }

    /**
     * Keeps the image a row had before its first change; rows added after the cursors came are
     * not theirs. The image is also one of the rows the cursors still see (inUse), whatever the
     * row holds now.
     */
    void retain(RecordImage image) {
        synchronized (cursors) {
            // Rows beyond maxSize came later: with maxSize 100, row 101 is skipped. Only the first
            // image per row is kept, so later changes never overwrite the state the cursors saw.
            if (image.keyId <= maxSize && !cache.containsKey(image.keyId)) {
                cache.put(image.keyId, image);
                inUse.add(image);
            }
        }
    }
}
