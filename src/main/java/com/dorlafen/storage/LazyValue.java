package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Element of an ObjectVector beyond its segment size: reset writes the value to the vector's block
 * file once and drops it from memory, getValue reads it back when needed.
 */
class LazyValue implements Resettable {
    private Object value;
    private BlockFile store;
    /** Position of the value in the block file, -1 until it has been written. */
    private long position = -1L;

    LazyValue(Object value, BlockFile store) {
        this.value = value;
        this.store = store;
    }

    /** Drops the value from memory; if it cannot be written, it stays in memory. */
    public void reset() {
        if (value == null) return;
        try {
            // The position is kept, so a value read back by getValue is dropped on the next reset
            // without being appended again.
            if (position < 0) position = store.append(value);
            value = null;
        } catch (SQLException e) {
        }
    }

    public Object getValue() {
        // A value that was null from the start has no position and stays null.
        if (value == null && position >= 0) {
            try {
                value = store.readAt(position);
            } catch (SQLException e) {
                // getValue declares no checked exception, so a read failure is raised unchecked.
                throw new IllegalStateException(e.toString());
            }
        }
        return value;
    }
}
