package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * Parsed clause node with statement code 73 that holds a column reference, a mapping list and one
 * extra argument, stored as given.
 */
class ValueClause extends BaseRecord
{
    protected ColumnRef source;
    protected com.dorlafen.global.ObjectList mapping;
    protected Object argument;

    protected ValueClause(ColumnRef source, com.dorlafen.global.ObjectList mapping, Object argument)
    {
        type = 73;
        this.source = source;
        this.mapping = mapping;
        this.argument = argument;
    }
}
