package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnRef;

/**
 * UPDATE table SET ... [WHERE ...], statement code 76. Each assignment is an
 * Object[]{ObjectList column names, Object value}; the WHERE condition is split into its AND
 * terms (code 63), as BitClause does for DELETE.
 */
class UpdateStatement extends BaseRecord {
    protected ColumnRef table;
    protected ObjectList assignments;
    protected ObjectList conditions;

    protected UpdateStatement(ColumnRef table, ObjectList assignments, Object where) {
        // The kind comes from SymbolID.UPDATE rather than a literal.
        type = SymbolID.UPDATE;
        this.table = table;
        // The caller's list is kept, not copied, so later changes to it show here.
        this.assignments = assignments;
        this.conditions = ExprFactory.toList(where, 63);
    }
}
