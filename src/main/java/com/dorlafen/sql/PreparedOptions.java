package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * <code>PreparedOptions</code> holds a column reference and a generated keys flag.
 */
class PreparedOptions extends BaseRecord {
    protected ColumnRef cursorRef;
    protected Boolean generatedKeys;

    protected PreparedOptions(ColumnRef cursorRef, Boolean generatedKeys) {
        // Fixed record type that marks this record as prepared statement options.
        type = 80;
        this.cursorRef = cursorRef;
        this.generatedKeys = generatedKeys;
    }

}
