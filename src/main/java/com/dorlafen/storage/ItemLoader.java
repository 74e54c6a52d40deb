package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Loads an item for the storage layer.
 */
public interface ItemLoader {
    /**
     * Implementations report load failures as SQLException; the result is returned as a plain
     * Object.
     */
    public Object load(String key, int type, Object con, int number, ConnectionSettings settings, Object jdbcType) throws SQLException;
}
