package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * ALTER TABLE table actions, statement code 121 (ALTER). RENAME TABLE table TO name builds the same
 * record as ALTER TABLE table RENAME TO name. actions maps each action key (the symbol id ADD,
 * MODIFY, DROP or RENAME, TABLE for RENAME TO, CONSTRAINT for ADD of a table constraint) to the
 * list of its values in order.
 */
class AlterTableStatement extends BaseRecord {
    protected ColumnRef table;
    protected com.dorlafen.global.CompactHashMap actions;

    protected AlterTableStatement(ColumnRef table, com.dorlafen.global.CompactHashMap actions) {
        super();
        type=SymbolID.ALTER;
        this.table = table;
        this.actions = actions;
    }

}
