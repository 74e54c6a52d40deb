package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * LOCK TABLE table, statement code 186.
 */
class LockTableStatement extends BaseRecord
{
    protected ColumnRef table;

    protected LockTableStatement(ColumnRef table)
    {
        // Statement code 186, LOCK.
        super.type = 186;
        // The table is kept as passed; a null table is not rejected here.
        this.table = table;
    }
}
