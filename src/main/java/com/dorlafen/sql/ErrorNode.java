package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

class ErrorNode extends BaseRecord
{
    protected ColumnRef source;

    protected ErrorNode(ColumnRef source)
    {
        // Node type 186 marks this record as an error node.
        super.type = 186;
        this.source = source;
    }
}
