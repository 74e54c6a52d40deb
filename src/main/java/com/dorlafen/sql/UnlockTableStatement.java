package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * UNLOCK TABLE table, statement code 187.
 */
class UnlockTableStatement extends BaseRecord
{
    /**
     * Stored as given; the constructor checks nothing.
     */
    protected ColumnRef table;

    protected UnlockTableStatement(ColumnRef table)
    {
        // Statement code 187, UNLOCK.
        super.type = 187;
        this.table = table;
    }
}
