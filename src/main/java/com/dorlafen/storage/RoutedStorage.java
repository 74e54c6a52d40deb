package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * A StorageFile whose data lives in another StorageFile, e.g. an archive entry stored in a
 * temporary file; StoreFactory opens the target instead.
 */
public interface RoutedStorage {
    /**
     * The file holding the data.
     * @param load whether the data is to be made available (extracted, downloaded) first
     */
    StorageFile unwrap(boolean load) throws SQLException;
}
