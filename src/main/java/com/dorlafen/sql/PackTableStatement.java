package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * PACK TABLE [IF EXISTS] table, statement code 81. ifExists is null without IF EXISTS.
 */
class PackTableStatement extends BaseRecord
{
    protected ColumnRef table;
    /**
     * Boxed so that null can mean IF EXISTS was left out.
     */
    protected Boolean ifExists;
    protected PackTableStatement(ColumnRef table, Boolean ifExists)
    {
        type = 81;
        this.table = table;
        this.ifExists = ifExists;
    }
}
