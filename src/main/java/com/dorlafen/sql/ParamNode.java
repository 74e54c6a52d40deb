package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

class ParamNode extends BaseRecord
{
    protected ColumnRef source;

    protected ParamNode(ColumnRef columnref)
    {
        // Node type 187 marks this record as a parameter node.
        super.type = 187;
        source = columnref;
    }
}
