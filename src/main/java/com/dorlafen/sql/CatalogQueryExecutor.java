package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.ItemLoader;

import java.sql.SQLException;

/**
 * Item loader of the TimedTable pool: runs the query of a view, given as {connection, table,
 * procedure or name}, and keeps its rows.
 */
class CatalogQueryExecutor implements ItemLoader {

    public Object load(String key, int type, Object args, int mode, ConnectionSettings settings, Object reference)
            throws SQLException {
        throw new UnsupportedOperationException("step 7: views");
    }
}
