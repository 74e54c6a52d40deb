package com.dorlafen.global;

import java.sql.SQLException;

/**
 * Target that takes back content written through a stream or writer when that is closed.
 */
public interface ByteStore {

    /**
     * Replaces the content; i is 1 for the whole value.
     */
    void update(int i, Object value) throws SQLException;

}
