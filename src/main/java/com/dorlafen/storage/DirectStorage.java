package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * A StorageFile that opens its own store, e.g. a remote file read and written in place.
 */
public interface DirectStorage {
    /**
     * Opens the store of this file itself, with the mode and timeout the caller passes.
     */
    RandomAccessStore openDirect(int mode, int timeout) throws SQLException;
}
