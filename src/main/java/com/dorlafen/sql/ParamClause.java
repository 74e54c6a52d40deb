package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * Clause tagged with kind 146.
 */
class ParamClause extends BaseRecord
{
    protected ColumnRef columnRef;
    protected com.dorlafen.global.ObjectList accessMode;

    protected ParamClause(ColumnRef columnRef, com.dorlafen.global.ObjectList accessMode)
    {
        type = 146;
        this.columnRef = columnRef;
        this.accessMode = accessMode;
    }
}
