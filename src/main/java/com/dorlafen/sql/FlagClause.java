package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * Clause tagged with kind 81; ascending is a nullable Boolean.
 */
class FlagClause extends BaseRecord
{
    protected ColumnRef sourceRef;
    protected Boolean ascending;
    protected FlagClause(ColumnRef sourceRef, Boolean ascending)
    {
        type = 81;
        this.sourceRef = sourceRef;
        this.ascending = ascending;
    }
}
