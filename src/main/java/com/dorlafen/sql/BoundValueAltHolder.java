package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

class BoundValueAltHolder extends BaseRecord {
    protected ColumnRef columnRef;
    protected Boolean nullable;

    protected BoundValueAltHolder(ColumnRef columnRef, Boolean nullable) {
        // Type code that marks this record kind.
        type = 78;
        this.columnRef = columnRef;
        this.nullable = nullable;
    }
}
