package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * Change that keeps a count.
 */
class RowCounter extends Change {
    /** The kept count. */
    int count;

    /**
     * Takes the row number of the current row of the given <code>Record</code>.
     */
    protected void process(Record r) throws SQLException {
        // Replaces the kept count rather than adding to it.
        count = r.getRowCount();
    }

    /** Empty the buffer, so it becomes available again for other actions. */
    protected void reset() {
        count = 0;
    }

    /** Returns if this buffer is empty. */
    protected boolean isDone() {
        // A count of zero counts as empty, the same state that reset leaves.
        return count == 0;
    }

}
