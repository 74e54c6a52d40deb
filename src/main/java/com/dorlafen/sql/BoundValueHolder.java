package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

class BoundValueHolder extends BaseRecord {
    protected ColumnRef columnRef;
    protected Boolean nullable;

    protected BoundValueHolder(ColumnRef columnRef, Boolean nullable) {
        // Type code that marks this record kind.
        type = 13;
        this.columnRef = columnRef;
        this.nullable = nullable;
    }
}
