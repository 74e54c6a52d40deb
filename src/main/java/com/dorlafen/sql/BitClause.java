package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * Parsed clause node with statement code 77 that pairs a column reference with the mask converted
 * to a list by ExprFactory.toList.
 */
class BitClause extends BaseRecord
{
    protected ColumnRef operand;
    protected com.dorlafen.global.ObjectList bitmask;

    protected BitClause(ColumnRef operand, Object mask)
    {
        type = 77;
        this.operand = operand;
        this.bitmask = com.dorlafen.aggregate.ExprFactory.toList(mask, 63);
    }
}
