/*
 * Keeps the raw bytes of the last processed record; reset drops them, and isDone reports true
 * exactly while none are held.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

class BinaryStreamHolder extends Change {
    byte[] bytes;

    protected void process(Record r) throws SQLException {
        bytes = r.getRawBytes();
    }

    @Override
    protected void reset() {
        bytes = null;
    }

    @Override
    protected boolean isDone() {
        return bytes == null;
    }
}
