package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads its rows from the cursor of one subquery holder in a KeyedCursor, picked by index.
 */
class ResultSetAccessor extends ResultSetTable {
    protected ResultSetAccessor(int index, ConnectionSettings s) {
        // The table name is left empty because the columns and name come later, from bind.
        super("", s);
        this.index = index;
    }

    /**
     * Must be called before getResultSet, because holder stays null until then; index must be a
     * valid position in kc.keySpec.subquery.
     */
    protected void bind(KeyedCursor kc, String name) {
        super.loadColumns(kc.columns, false, name);
        holder = kc.keySpec.subquery[index];
    }

    protected void close(int mode) throws SQLException {
        super.close(mode);
    }

    protected ResultSet getResultSet()
            throws SQLException {
        return holder.cursor;
    }

    private Subquery holder;
    protected int index;
}
