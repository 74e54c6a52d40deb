package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * Record of type 11 pairing a sort key with its direction.
 */
class DropSequenceStatement extends BaseRecord {
    protected ColumnRef sortKey;
    protected Boolean ascending;

    protected DropSequenceStatement(ColumnRef sortKey, Boolean ascending) {
        this.type = 11;
        this.sortKey = sortKey;
        this.ascending = ascending;
    }
}
